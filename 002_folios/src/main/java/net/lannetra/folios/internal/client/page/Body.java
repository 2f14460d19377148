package net.lannetra.folios.internal.client.page;

import net.lannetra.folios.api.client.page.FoliosPageElement;

/** The height an element's body takes and the part that draws it. */
record Body(int height, FoliosPageElement.Part part) {
}
