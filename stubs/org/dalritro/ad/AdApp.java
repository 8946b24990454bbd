package org.dalritro.ad;

/**
 * A promoted app as the ad helper (com.mivavan.ad.AdmobHelper, outside code, absent here) lists
 * it. No caller reads its fields.
 */
public class AdApp {
}
