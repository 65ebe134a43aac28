package org.brarivia.offline;

/**
 * Empty final class; it declares no members.
 */
public final class OfflineUpgrades$$ExternalSyntheticBackport0 {
}
