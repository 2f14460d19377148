package net.lannetra.folios.internal.client;

/**
 * A row of the reader's list, with whether it is open and its name.
 **/
record Listed(FoliosReader.Row row, boolean open, String name) {}
