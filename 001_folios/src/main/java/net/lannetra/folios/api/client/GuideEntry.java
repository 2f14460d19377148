package net.lannetra.folios.api.client;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * An entry of a book: its pages, where it sorts and what locks it.
 *
 * @param id            A stable id, unique in its book.
 * @param category      The id of the category it belongs to.
 * @param name          The entry's name, as a Guide Text document.
 * @param icon          The entry's icon.
 * @param sort          Entries are sorted by this, then by name; a low number puts it first.
 * @param featured      Puts the entry ahead of the sort order.
 * @param lock          Whether the entry is open, and whether it hides while closed.
 * @param reveal        How its pages are revealed, or {@code null} if it sets nothing.
 * @param pages         The pages in order, {@code anchor} and {@code lock} attached.
 */
public record GuideEntry(String id, String category, String name, GuideIcon icon, int sort, boolean featured,
                         GuideLock lock, List<Page> pages, GuideReveal.@Nullable Use reveal) {

	/** A page with its anchor, its lock and an optional icon. */
	public record Page(GuidePage page, @Nullable String anchor, GuideLock lock, @Nullable GuideIcon icon) {
		  public Page(GuidePage page, @Nullable String anchor, GuideLock lock) {
		  	this(page, anchor, lock, null);
      }
	}
	
	public GuideEntry(String id, String category, String name, GuideIcon icon, int sort, boolean featured, GuideLock lock, List<Page> pages) {
		this(id, category, name, icon, sort, featured, lock, pages, null);
	}

	/** The entry's name, as a component, ready for the page. */
	public Component title() {
	  return GuideText.inline(name);
  }

	/** Every objective on the entry's pages, in page order. */
	public List<GuideObjective> objectives() {
		List<GuideObjective> all = new ArrayList<>();
  	for (Page page : this.pages) all.addAll(page.page().objectives());
  	return all;
	}

	/** Whether any of the entry's pages has objectives. */
	public boolean isQuest() {
		return pages.stream().anyMatch(p -> !p.page().objectives().isEmpty());
  }

	/** Whether the entry's lock is open. */
	public boolean isOpen() {
		return lock.isOpen();
	}

	/** False for a {@link GuideLock#secret()} entry still closed. */
	public boolean isVisible() {
		return lock.isVisible();
	}
}
