package net.lannetra.folios.api.client;

import com.google.gson.JsonObject;

import net.lannetra.folios.internal.client.GuideProgress;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * What keeps something closed: an advancement to complete and a flag to be set.
 *
 * @param secret   Whether it stays hidden until it is open.
 */
public record GuideLock(@Nullable Identifier advancement, @Nullable String flag, boolean secret) {
	public static final GuideLock NONE = new GuideLock(null, null, false);

	public static GuideLock read(JsonObject json) {
		Identifier advancement = json.has("advancement") ? Identifier.parse(json.get("advancement").getAsString()) : null;
		String flag = json.has("flag") ? json.get("flag").getAsString() : null;
		boolean secret = json.has("secret") && json.get("secret").getAsBoolean();
		return advancement == null && flag == null && !secret ? NONE : new GuideLock(advancement, flag, secret);
	}
	
	public boolean isOpen() {
		if (this.advancement != null && !GuideProgress.isDone(this.advancement)) return false;
		return this.flag == null ||  GuideProgress.flag(this.flag);
	}
	
	public boolean isVisible() {
		return !this.secret || isOpen();
	}
}
