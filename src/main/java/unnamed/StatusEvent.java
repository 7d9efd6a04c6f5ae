package unnamed;

/**
 * A contact's presence (type 6) or nickname (type 7) change, sent to the contact list.
 */
public final class StatusEvent {

    public String address;
    public int type;
    public Object value;

    /**
     * text is accepted but not kept. Only address, type and value are stored.
     */
    public StatusEvent(String address, int type, Object value, String text) {
        this.address = address;
        this.type = type;
        this.value = value;
    }
}
