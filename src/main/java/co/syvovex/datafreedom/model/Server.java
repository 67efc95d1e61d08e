package co.syvovex.datafreedom.model;

/**
 * One entry of the server list: its name and the drawable name of its flag.
 */
public class Server {
    public String title;
    public String flag;
}
