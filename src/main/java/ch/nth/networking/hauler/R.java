package ch.nth.networking.hauler;

/**
 * <p>Empty placeholder R class.</p>
 */
public final class R {
    
    private R(){}
    
}
