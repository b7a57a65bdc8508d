/*
 * Starts one local radicale server for the whole JVM and gives each instance its own user and
 * address book on it. The static root() lazily writes a config and an empty users file into a
 * temporary folder, launches the process and waits for its port. Each constructor appends that
 * user to the users file and creates the "contacts/" book through send(). addAccount() and sync()
 * then drive the app's sync adapter against that server under Robolectric.
 */
package com.welbelix.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.syncadapter.AccountSettings;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Debian's radicale on 127.0.0.1 with a throw-away storage folder, one plain htpasswd user per
 * test, and a sync started as the system starts one.
 */
public class DavServer {
    /**
     * root() sets folder and root once, and every instance shares them; users counts the instances
     * built so far.
     */
    private static File folder;
    private static String root;
    private static int users;
    private static final CloseableHttpClient client = HttpClients.createDefault();

    /**
     * The counter plus nanoTime keeps names distinct, e.g. "user1x…" then "user2x…", so under
     * owner_only rights no test sees another's collections.
     */
    public final String user = "user" + (++users) + "x" + System.nanoTime();
    public final String password = "secret";

    /**
     * Synchronized so that concurrent first calls launch a single server.
     */
    public static synchronized String root() throws Exception {
        if (root == null) {
            folder = Files.createTempDirectory("radicale").toFile();
            int port;
            // Port 0 asks the system for a free port; the socket is closed again so radicale can
            // bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File config = new File(folder, "config");
            // The users file starts empty; constructors append one plain "user:password" line
            // each.
            Files.write(new File(folder, "users").toPath(), new byte[0]);
            Files.write(config.toPath(), ("[server]\nhosts = 127.0.0.1:" + port + "\n[auth]\ntype = htpasswd\n"
                    + "htpasswd_filename = " + folder + "/users\nhtpasswd_encryption = plain\n[rights]\ntype = owner_only\n"
                    + "[storage]\nfilesystem_folder = " + folder + "/collections\n").getBytes(StandardCharsets.UTF_8));
            final Process process = new ProcessBuilder("radicale", "--config", config.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(folder, "log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Probes up to 100 times at 100 ms, about ten seconds; root is set whether or not the
            // port ever answered.
            for (int i = 0; i < 100; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            root = "http://127.0.0.1:" + port + "/";
        }
        return root;
    }

    /** A new user with an address book "contacts"; calendars are made by the calendar tests. */
    public DavServer() throws Exception {
        // root() must run first so that folder is set before the users file is written.
        root();
        Files.write(new File(folder, "users").toPath(), (user + ":" + password + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // An extended MKCOL whose resourcetype is collection plus addressbook makes "contacts/" a
        // CardDAV address book.
        send("MKCOL", "contacts/", "<mkcol xmlns=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><set><prop>"
                + "<resourcetype><collection/><C:addressbook/></resourcetype></prop></set></mkcol>", "application/xml");
    }

    public String url(String path) {
        // For example, url("contacts/") gives root + "user1x…/contacts/".
        return root + user + "/" + path;
    }

    /** Sends a request as the user; gives the status and the body. */
    public String send(String method, String path, String body, String contentType) throws Exception {
        HttpUriRequestBase request = new HttpUriRequestBase(method, URI.create(url(path)));
        // Credentials go on every request up front rather than after a 401 challenge.
        request.setHeader("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // Depth 1 makes a PROPFIND list one level of children.
        request.setHeader("Depth", "1");
        if (body != null) {
            request.setEntity(new StringEntity(body, ContentType.parse(contentType + "; charset=utf-8")));
        }
        // Result is "status body", e.g. "201 " when the response has no entity.
        return client.execute(request, response -> response.getCode() + " "
                + (response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity())));
    }

    public static String vCard(String name, String phone) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + name.split(" ")[0] + "\r\nFN:" + name + "\r\nN:;" + name
                + ";;;\r\nTEL;TYPE=CELL:" + phone + "\r\nEMAIL;TYPE=WORK:" + name.replace(' ', '.') + "@example.com\r\nEND:VCARD\r\n";
    }

    /** The account that sign-in would add for this user, with the given password. */
    public Account addAccount(String password) {
        // The password is the argument, not this.password, so it may differ from the one the
        // server knows.
        Account account = new Account(user, RuntimeEnvironment.getApplication().getString(R.string.account_type));
        Bundle data = new Bundle();
        data.putString(AccountSettings.KEY_URL, url("contacts/"));
        // The calendar URL is the user's root, where calendar collections are looked for.
        data.putString(AccountSettings.KEY_CALENDAR_URL, url(""));
        data.putString(AccountSettings.KEY_PREEMPTIVE, "true");
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, password, data);
        return account;
    }

    /** Binds the sync adapter service as the system does and runs one sync to its end. */
    public static SyncResult sync(Class<? extends Service> service, String authority, Account account) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(controller.get().onBind(new Intent("android.content.SyncAdapter")));
        // Only the system may start a sync.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        // The latch and one-element array hand the result from the onFinished callback back to
        // this thread.
        final CountDownLatch done = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, authority, account, new Bundle());
        // The await result is unchecked: after 30 seconds without onFinished, null is returned.
        done.await(30, TimeUnit.SECONDS);
        controller.destroy();
        return result[0];
    }
}
