package com.ixtatec.fastfurious63d;

final class LangEntry {

    public String key;
    public String value;

    /**
     * The second argument is ignored. Only key and value are kept.
     */
    public LangEntry(String key, String unused, String value) {
        this.key = key;
        this.value = value;
    }

    public final void clearValue() {
        if (value != null) {
            value = null;
        }
    }
}
