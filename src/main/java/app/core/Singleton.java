/*
 * Eagerly builds one Endpoint; the private constructor prevents other instances, so getInstance
 * returns that object.
 */
package app.core;

// Shared single instance
public class Singleton implements Endpoint {
    static final Singleton INSTANCE = new Singleton();

    private Singleton() {
    }

    static public Endpoint getInstance() {
        return INSTANCE;
    }

}
