/*
 * Bundles one page's text, audio paths, int-array timing entries and intro or ending flags, and
 * has no methods.
 */
package com.elvimex.playbook.model;

import java.util.List;

public class Pager {
    private String pageText;
    private List<String> audioPaths;
    private List<int[]> audioStartEndTime;

    private boolean isIntroPage;
    private boolean isEndingPage;
}
