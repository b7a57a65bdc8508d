/*
 * Describes one supporter entry (image, name, info) and builds the full list from three parallel
 * resource arrays. The list is cached in a static field on first load, and later calls return that
 * same list.
 */
package com.welbelix.sync.model;

import android.content.Context;
import android.content.res.TypedArray;

import com.welbelix.icloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class Supporter {
    /**
     * Shared across all callers for the life of the process; it is filled once and never rebuilt.
     */
    private static List<Supporter> supporters;

    private int imageId;
    private String name;
    private String info;

    public Supporter(int imageId, String name, String info) {
        this.imageId = imageId;
        this.name = name;
        this.info = info;
    }

    /**
     * The Context is used only on the first call; later calls return the cached list even if
     * resources would now differ.
     */
    public static List<Supporter> loadSupporters(Context context) {
        if (supporters == null) {
            supporters = new ArrayList<>();
            final String[] names = context.getResources().getStringArray(R.array.supporter_names);
            final TypedArray ids = context.getResources().obtainTypedArray(R.array.supporter_image_ids);
            final String[] infos = context.getResources().getStringArray(R.array.supporter_info);

            for (int i = 0; i < names.length; i++) {
                // Entries are matched by index across the three arrays; a missing image resource
                // yields 0, and the ids and infos arrays need at least as many entries as names.
                supporters.add(new Supporter(ids.getResourceId(i, 0), names[i], infos[i]));
            }
        }

        return supporters;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

}
