package co.syvovex.datafreedom.core;

/**
 * The local DNS thread that LegacyVPNService checks and interrupts on disconnect; nothing starts
 * one in this app.
 */
public class Pdnsd extends Thread {
}
