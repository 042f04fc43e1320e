package location;

/** A place could not be looked up. */
public class LocationLookupException extends Exception {
    private static final long serialVersionUID = 1L;
}
