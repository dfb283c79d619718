package app.resources;

import com.mellelor.pos.R;

public abstract class ResourceIds {
    /*
     * Raw resource id referenced by this module.
     */
 
    public static final int resourceId = R.string.resource_label;
}
