package com.welbelix.sync.dav;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * A vCard. contactId is the aggregate contact that a copy is kept together with; 0 for none.
 */
public class ContactResource extends DavResource {
    private long contactId;

    public ContactResource(String name, String eTag) {
        super(name, eTag);
    }

    public VCard getVCard() {
        return Ezvcard.parse(getBody()).first();
    }

    public void setVCard(VCard vCard) {
        setBody(Ezvcard.write(vCard).prodId(false).go());
    }

    /** The formatted name, as notifications show the contact. */
    @Override
    public String toString() {
        VCard vCard = getVCard();
        return vCard.getFormattedName() == null ? getName() : vCard.getFormattedName().getValue();
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }
}
