package com.ixtatec.fastfurious63d;

final class LangEntry {

    public String fileName;
    public String name;

    /**
     * The second argument is ignored. Only key and value are kept.
     */
    public LangEntry(String fileName, String code, String name) {
        this.fileName = fileName;
        this.name = name;
    }

    public final void clearName() {
        if (name != null) {
            name = null;
        }
    }
}
