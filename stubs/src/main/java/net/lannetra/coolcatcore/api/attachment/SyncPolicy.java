// Stand-in for coolcatcore's SyncPolicy: who is sent an attachment's value.
package net.lannetra.coolcatcore.api.attachment;

public enum SyncPolicy {
    /** The entity's own client (for a player: that player's client). */
    SELF
}
