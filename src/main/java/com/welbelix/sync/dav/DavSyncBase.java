/*
 * Talks WebDAV to one collection for a sync pair, with subclasses choosing the media type,
 * resource class and multiget kind. Requests go through send or execute, which run them on the
 * shared client with the stored auth context and copy status, ETag and body into a Response; check
 * then turns any non-2xx status into a SyncException. PROPFIND and REPORT answers pass through
 * multistatus, which maps each member's href to its successful prop element, and text reads single
 * properties from those. listETags and multiget report names through nameOf, the same names put
 * and delete resolve against the collection URI.
 */
package com.welbelix.sync.dav;

import android.content.Context;

import com.welbelix.sync.webdav.DavMultiget;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.auth.BasicAuthCache;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The server side of a sync pair: one address book or calendar collection, read and written over
 * WebDAV with Basic auth, sent with the first request when preemptive is set.
 */
public abstract class DavSyncBase<T extends DavResource> {
    /**
     * Namespace URI of WebDAV elements, used with the namespace-aware lookups below.
     */
    public static final String DAV = "DAV:";

    private final CloseableHttpClient client;
    private final URI collection;
    private final HttpClientContext httpContext;

    public DavSyncBase(Context context, CloseableHttpClient client, String url, String userName, String password,
                       boolean preemptive) throws URISyntaxException {
        this.client = client;
        // The trailing slash makes resolve append names: "/dav/c" becomes "/dav/c/", so "a.vcf"
        // resolves to "/dav/c/a.vcf" rather than "/dav/a.vcf".
        this.collection = new URI(url.endsWith("/") ? url : url + "/");
        this.httpContext = authContext(collection, userName, password, preemptive);
    }

    /**
     * Subclasses supply the media type for PUT bodies, a factory for their resource type, and the
     * multiget type whose namespace and data property hold each member's body.
     */
    protected abstract String getContentType();

    protected abstract T newResource(String location, String eTag);

    protected abstract DavMultiget.Type getMultigetType();

    /** Names and ETags of the collection's members. */
    public Map<String, String> listETags() throws SyncException {
        Map<String, String> eTags = new LinkedHashMap<>();
        // Depth 1 answers for the collection itself and its direct members.
        for (Map.Entry<String, Element> member : propfind(client, httpContext, collection, 1, "<d:getetag/>").entrySet()) {
            String name = nameOf(member.getKey());
            // The collection's own entry is skipped, whether the server sends it as a path or as a
            // full URI.
            if (!collection.getPath().equals(member.getKey()) && !collection.toString().equals(member.getKey())) {
                eTags.put(name, text(member.getValue(), DAV, "getetag"));
            }
        }
        return eTags;
    }

    /** The named members with their data. */
    public List<T> multiget(Collection<String> names) throws SyncException {
        List<T> resources = new ArrayList<>();
        // No request is sent for an empty name list.
        if (names.isEmpty()) {
            return resources;
        }
        List<String> hrefs = new ArrayList<>();
        for (String name : names) {
            // Hrefs go out as absolute paths: "a.vcf" under "/dav/c/" becomes "/dav/c/a.vcf".
            hrefs.add(collection.resolve(name).getPath());
        }
        Response response = send(client, httpContext, "REPORT", collection,
                DavMultiget.build(getMultigetType(), hrefs), "1");
        check(response, "REPORT");
        // Members without a 200 propstat are absent from the answer, so the list can be shorter
        // than names.
        for (Map.Entry<String, Element> member : multistatus(response.body).entrySet()) {
            T resource = newResource(nameOf(member.getKey()), text(member.getValue(), DAV, "getetag"));
            // A data property missing from the answer leaves the body null.
            resource.setBody(text(member.getValue(), getMultigetType().getNamespace(), getMultigetType().getDataProperty()));
            resources.add(resource);
        }
        return resources;
    }

    /** Uploads the resource, new when it has no ETag, and gives its new ETag. */
    public String put(T resource) throws SyncException {
        URI uri = collection.resolve(resource.getName());
        HttpUriRequestBase request = new HttpUriRequestBase("PUT", uri);
        request.setEntity(new StringEntity(resource.getBody(), ContentType.create(getContentType(), StandardCharsets.UTF_8)));
        // If-None-Match * makes the server refuse to overwrite an existing resource on create;
        // If-Match makes it refuse an update when its copy's ETag has changed, and check turns
        // either refusal into SyncException.
        if (resource.getETag() == null) {
            request.setHeader("If-None-Match", "*");
        } else {
            request.setHeader("If-Match", resource.getETag());
        }
        Response response = execute(client, httpContext, request);
        check(response, "PUT");
        // When the PUT answer carries no ETag, a depth 0 PROPFIND on the resource itself fetches
        // it.
        if (response.eTag != null) {
            return response.eTag;
        }
        return text(propfind(client, httpContext, uri, 0, "<d:getetag/>").values().iterator().next(), DAV, "getetag");
    }

    public void delete(T resource) throws SyncException {
        HttpUriRequestBase request = new HttpUriRequestBase("DELETE", collection.resolve(resource.getName()));
        Response response = execute(client, httpContext, request);
        // 404 means it is already gone, which counts as deleted; other statuses go through check.
        if (response.status != 404) {
            check(response, "DELETE");
        }
    }

    private static String nameOf(String href) {
        // Takes the last path segment, ignoring a trailing slash: "/dav/c/a.vcf" gives "a.vcf" and
        // "/dav/c/sub/" gives "sub".
        String path = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Credentials for the collection's host; with preemptive, Basic auth goes with the first request. */
    public static HttpClientContext authContext(URI uri, String userName, String password, boolean preemptive) {
        // Credentials are scoped to this scheme, host and port only.
        HttpHost host = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password.toCharArray());
        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(new AuthScope(host), credentials);
        HttpClientContext httpContext = HttpClientContext.create();
        httpContext.setCredentialsProvider(provider);
        if (preemptive) {
            // Caching a Basic scheme that already holds the credentials makes the client send
            // Authorization on the first request instead of waiting for a 401 challenge.
            BasicScheme basic = new BasicScheme();
            basic.initPreemptive(credentials);
            BasicAuthCache cache = new BasicAuthCache();
            cache.put(host, basic);
            httpContext.setAuthCache(cache);
        }
        return httpContext;
    }

    /** PROPFIND with the given properties; href to the prop element of each member found. */
    public static Map<String, Element> propfind(CloseableHttpClient client, HttpClientContext httpContext, URI uri,
                                                int depth, String props) throws SyncException {
        // The d, card, cal and ical prefixes are declared so callers can pass properties in any of
        // those namespaces.
        Response response = send(client, httpContext, "PROPFIND", uri,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\" "
                        + "xmlns:card=\"urn:ietf:params:xml:ns:carddav\" xmlns:cal=\"urn:ietf:params:xml:ns:caldav\" "
                        + "xmlns:ical=\"http://apple.com/ns/ical/\"><d:prop>" + props + "</d:prop></d:propfind>",
                String.valueOf(depth));
        check(response, "PROPFIND");
        return multistatus(response.body);
    }

    /** The text of the first property element with that name under prop, trimmed; null if none. */
    public static String text(Element prop, String namespace, String name) {
        NodeList found = prop.getElementsByTagNameNS(namespace, name);
        // getElementsByTagNameNS searches all descendants, so the property is found at any depth
        // and the first in document order wins.
        return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
    }

    private static Map<String, Element> multistatus(String xml) throws SyncException {
        Map<String, Element> members = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the NS lookups below would match nothing.
            factory.setNamespaceAware(true);
            NodeList responses = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagNameNS(DAV, "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element response = (Element) responses.item(i);
                String href = text(response, DAV, "href");
                NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
                for (int j = 0; j < propstats.getLength(); j++) {
                    Element propstat = (Element) propstats.item(j);
                    // Only propstats whose status line contains " 200 ", such as "HTTP/1.1 200
                    // OK", are kept; a propstat without a status makes text return null and the
                    // whole answer fails through the catch. A later 200 propstat for the same href
                    // replaces the earlier one.
                    if (text(propstat, DAV, "status").contains(" 200 ")) {
                        members.put(href, (Element) propstat.getElementsByTagNameNS(DAV, "prop").item(0));
                    }
                }
            }
        } catch (Exception e) {
            throw new SyncException("Can't read the server's answer", e);
        }
        return members;
    }

    private static void check(Response response, String method) throws SyncException {
        // Integer division keeps the hundreds digit: 207 passes, while 404 or 412 throw with the
        // status passed along.
        if (response.status / 100 != 2) {
            throw new SyncException(method + " answered " + response.status, response.status);
        }
    }

    private static Response send(CloseableHttpClient client, HttpClientContext httpContext, String method, URI uri,
                                 String xml, String depth) throws SyncException {
        HttpUriRequestBase request = new HttpUriRequestBase(method, uri);
        // The caller's depth goes in the Depth header; the body is sent as UTF-8 application/xml.
        request.setHeader("Depth", depth);
        request.setEntity(new StringEntity(xml, ContentType.create("application/xml", StandardCharsets.UTF_8)));
        return execute(client, httpContext, request);
    }

    private static Response execute(CloseableHttpClient client, HttpClientContext httpContext,
                                    HttpUriRequestBase request) throws SyncException {
        try {
            // The handler copies status, first ETag header and the whole body before the client
            // releases the response; a missing entity becomes an empty body.
            return client.execute(request, httpContext, httpResponse -> {
                Response response = new Response();
                response.status = httpResponse.getCode();
                Header eTag = httpResponse.getFirstHeader("ETag");
                response.eTag = eTag == null ? null : eTag.getValue();
                response.body = httpResponse.getEntity() == null ? ""
                        : EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                return response;
            });
        } catch (IOException e) {
            // Only I/O errors are wrapped here; HTTP error statuses come back as a Response for
            // check to judge.
            throw new SyncException(request.getMethod() + " failed", e);
        }
    }

    /**
     * Holder of what execute copies from one HTTP response.
     */
    private static class Response {
        int status;
        String eTag;
        String body;
    }
}
