/*
 * Pairs a height with the guide page part that draws it.
 */
package net.lannetra.folios.internal.client.page;

import net.lannetra.folios.api.client.page.GuidePage;

record Body(int height, GuidePage.Part part) {}
