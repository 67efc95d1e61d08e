package co.syvovex.datafreedom.core;

/**
 * The tun2socks thread that LegacyVPNService checks and interrupts on disconnect; nothing starts
 * one in this app, which runs tun2socks as a process.
 */
public class Tun2Socks extends Thread {
}
