/*
 * Pairs a help question title with the path of its help file, loaded from two string-array
 * resources.
 */
package com.welbelix.sync.model;

import android.content.Context;

import com.welbelix.icloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class HelpItem {
    String title;
    String path;

    public HelpItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

    /**
     * Pairs the arrays by index and builds a new list on each call; the paths array needs at least
     * as many entries as the titles array, or indexing it throws.
     */
    public static List<HelpItem> loadHelpItems(Context context) {
        String[] titles = context.getResources().getStringArray(R.array.help_question_titles);
        List<HelpItem> helpItems = new ArrayList<>(titles.length);

        String[] files = context.getResources().getStringArray(R.array.help_file_paths);

        for (int i = 0; i < titles.length; i++) {
            helpItems.add(new HelpItem(titles[i], files[i]));
        }

        return helpItems;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
