package com.ixtatec.fastfurious63d;

final class LangEntry {

    public String fileName;
    public String name;

    /**
     * The second argument is ignored. Only the file name and the display name are kept.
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
