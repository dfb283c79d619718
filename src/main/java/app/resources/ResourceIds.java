package app.resources;

public abstract class ResourceIds {
    /*
     * Raw resource id referenced by this module.
     */
 
    public static final int resourceId = 2131951708;
}
