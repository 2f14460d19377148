// Stand-in for Minecraft's LanguageManager: the selected language's code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    /** The selected language's code, such as "en_us". */
    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
