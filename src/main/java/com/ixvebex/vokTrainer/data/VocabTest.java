/*
 * Turns a loaded vocabulary test tree into an indexed item list grouped by unit and page, keeps
 * per-page bit flags that mark pages for learning, and separately downloads and reads a product
 * catalog. onLoaded finds the items and datapool nodes, loadItems fills itemArray with each item's
 * source/word node, and buildGroups files every item under a UnitGroup and PageGroup, after which
 * groups and pages are sorted by number. Text and answer lookups treat numeric node values as
 * datapool indexes. selectMatches picks due items from flagged pages into matches and records
 * their ids in usedIds, while buildUnitJson and parse write and restore the flagged pages as JSON.
 * The catalog lives in its own TreeParser, filled by handleResponse when the download reports
 * back, with loadState holding the outcome.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.Views.ProductStarterView;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.FileDownloadTask;
import com.ixvebex.vokTrainer.download.StreamParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * As a StreamParser, parse restores page selections from JSON in the shape buildUnitJson writes;
 * as a TreeParser, onLoaded is where the tree it holds is rebuilt into items and groups.
 */
public class VocabTest extends TreeParser implements StreamParser {

    /**
     * Used for the service URL, the distractor length limit and the catalog-loaded notification.
     */
    MainActivity activity;

    /**
     * With load false no catalog tree exists and none is requested, so readProductInfo and
     * findProductInfo return false and reload does nothing.
     */
    public VocabTest(MainActivity parent, boolean load) {
        this.activity = parent;
        if (load) {
            // The catalog tree exists before the request so that handleResponse, which runs when
            // the download reports back, always has a tree to fill or clear.
            catalog = new TreeParser();
            requestCatalog();
        }
    }

    /**
     * Orders groups by ascending unitNumber; since Collections.sort is stable, groups that share a
     * number but differ in display name keep the order buildGroups created them in.
     */
    public class UnitComparator implements Comparator {
        public int compareUnits(UnitGroup o1, UnitGroup o2) {
            if (o1.unitNumber < o2.unitNumber)
                return -1;
            if (o1.unitNumber > o2.unitNumber)
                return 1;
            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareUnits((UnitGroup) lhs, (UnitGroup) rhs);
        }
    }

    /**
     * Forwards the download outcome to handleResponse; when the listener's data is set it is cast
     * to FileDownloadTask and its resultMessage is copied to responseText first, so the text is
     * available by the time the activity is notified.
     */
    private class CatalogCallback extends ResultListener {
        public CatalogCallback() {
        }

        @Override
        public void putLabel(long fragments, String label) {
            if (data != null)
                responseText = ((FileDownloadTask) data).resultMessage;
            handleResponse(fragments, label);
        }
    };

    public class PageGroupComparator implements Comparator {
        // first arg less than second -> return -1
        // if equal return 0
        // if first greater return 1
        public int comparePages(PageGroup o1, PageGroup o2) {
            if (o1.pageNumber < o2.pageNumber)
                return -1;
            if (o1.pageNumber > o2.pageNumber)
                return 1;
            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePages((PageGroup) lhs, (PageGroup) rhs);
        }
    }

    /**
     * Holds the items of one page of a unit plus a bit-flag state; flag 1 marks the page for
     * learning, as selectMatches and buildUnitJson read it, and flag 2 is what applyMarks sets.
     */
    public class PageGroup {
        private ArrayList<TreeNode> items = new ArrayList<TreeNode>();
        private int pageNumber = -1;
        private String displayText = null;
        public int state = 0;

        public PageGroup(int pageNo) {
            pageNumber = pageNo;
        }

        public void clearItems() {
            items.clear();
            // After this items is null, so any later call on this page would fail; it is only
            // called from UnitGroup.clear, which discards the pages.
            items = null;
        }

        public void addItem(TreeNode item) {
            // The display text comes from the first item added only, through the outer
            // getPageDisplay, so later items on the same page never change it.
            if (displayText == null) {
                displayText = getPageDisplay(item);
            }
            items.add(item);
        }

        public boolean containsId(String id) {
            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                // Compares against type, which buildGroups sets to the item's id value before the
                // item is added to a page.
                if (id.equals(items.get(i).type))
                    return true;
            }
            return false;
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }

    public class UnitGroup {
        public String name;
        public int unitNumber;
        public boolean visible = false;
        private ArrayList<PageGroup> pages = new ArrayList<PageGroup>();

        public UnitGroup(String text, int position) {
            name = text;
            unitNumber = position;
        }

        /**
         * pageNo is a list position, not a page number; a negative value means every page and a
         * position past the end does nothing. Example: with three pages, setPageFlags(-1, true, 1)
         * sets bit 1 on all three.
         */
        private void setPageFlags(int pageNo, boolean set, int flag) {
            int max;
            if (pageNo < 0) {
                max = getPageCount();
                for (int i = 0; i < max; i++) {
                    if (set)
                        pages.get(i).state = setBits(pages.get(i).state, flag);
                    else
                        pages.get(i).state = clearBits(pages.get(i).state, flag);
                }
            } else
            if (pageNo < getPageCount()) {
                if (set)
                    pages.get(pageNo).state = setBits(pages.get(pageNo).state, flag);
                else
                    pages.get(pageNo).state = clearBits(pages.get(pageNo).state, flag);
            }
        }

        /**
         * Searches by page number, unlike getPageAt and the flag methods, which take a list
         * position; after sortPages the two agree only when the page numbers are exactly 0, 1, 2
         * and so on.
         */
        private PageGroup getPageGroup(int pageNo) {
            int count = getPageCount();
            for (int i = 0; i < count; i++) {
                PageGroup one = pages.get(i);
                if (one.getPageNumber() == pageNo)
                    return one;
            }
            return null;

        }

        private PageGroup getPageAt(int index) {
            if ((index >= 0) && (index < getPageCount()))
                return pages.get(index);
            return null;
        }

        public PageGroup findPage(int pageNo) {
            return getPageGroup(pageNo);
        }

        /**
         * loadItems calls this once per group after buildGroups, so list positions then follow
         * ascending page number.
         */
        public void sortPages() {
            Collections.sort(pages, new PageGroupComparator());
        }

        /**
         * Pages are created on first use in the order items arrive; sortPages reorders them later.
         */
        public void addNode(TreeNode item, int pageNo) {
            PageGroup page = getPageGroup(pageNo);
            if (page == null) {
                page = new PageGroup(pageNo);
                pages.add(page);
            }
            page.addItem(item);
        }

        /**
         * Sets the flag on every page holding an item with this id, so one id can mark more than
         * one page.
         */
        public void setFlagForId(String id, int flag) {
            PageGroup page;
            int count = getPageCount();
            for (int i = 0; i < count; i++) {
                page = pages.get(i);
                if (page.containsId(id)) {
                    page.state = setBits(page.state, flag);
                }
            }
        }

        /**
         * Always tests FLAG_LEARNING and appends without clearing the target list.
         */
        public void collectFlaggedPages(ArrayList<PageGroup> to) {
            if (to == null) return;
            PageGroup pg;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (hasBits(pg.state, FLAG_LEARNING))
                    to.add(pg);
            }
        }

        /**
         * page is a list position; out-of-range positions add nothing.
         */
        public void collectPageItems(ArrayList<TreeNode> to, int page) {
            int count;
            if (to == null) return;
            PageGroup pg = getPageAt(page);
            if (pg != null) {
                count = pg.items.size();
                for (int i = 0; i < count; i++)
                    to.add(pg.items.get(i));
            }
        }

        /**
         * A position outside the page list, negative included, asks instead whether any page of
         * the group has the flag. Example: with two pages, hasFlagOn(5, 1) gives the same answer
         * as anyFlagSet(1).
         */
        public boolean hasFlagOn(int pageNo, int flag) {
            if ((pageNo >= 0) && (pageNo < getPageCount()))
                return hasBits(pages.get(pageNo).state, flag);
            else
                return anyFlagSet(flag);
        }

        public int getPageCount() {
            return pages.size();
        }

        public String getPageDisplay(int pageNo) {
            PageGroup page = getPageAt(pageNo);
            if (page == null)
                return "not found";
            return page.displayText;
        }

        /**
         * A negative pageNo switches the whole group as a block: if any page has the flag it is
         * cleared everywhere, otherwise set everywhere. A valid position flips only that page's
         * bits by XOR, so flag 1 on state 3 gives 2.
         */
        public void toggleFlags(int pageNo, int flag) {
            if (pageNo < 0) {
                boolean bset = !anyFlagSet(flag);
                setPageFlags(pageNo, bset, flag);
            } else
            if (pageNo < getPageCount()) {
                pages.get(pageNo).state = pages.get(pageNo).state ^ flag;
            }
        }

        public void collectItemsByFlag(ArrayList<TreeNode> to, int flag) {
            PageGroup pg;
            if (to == null) return;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (hasBits(pg.state, flag)) {
                    int count = pg.items.size();
                    for (int k = 0; k < count; k++)
                        to.add(pg.items.get(k));

                }
            }
        }

        public int countPageItems(int index) {
            PageGroup page = getPageAt(index);
            return (page == null) ? 0 : page.items.size();
        }

        /**
         * Releases the items and the page list and leaves pages null, so the group must only be
         * discarded afterwards, as clearGroups does.
         */
        public void clear() {
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pages.get(i).clearItems();
            }
            pages.clear();
            pages=null;
            name = null;
        }

        /**
         * Appends the id of every item on each flagged page, so an id on two flagged pages appears
         * twice.
         */
        public void collectIds(ArrayList<String> to, int flag) {
            PageGroup pg;
            if (to == null) return;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (hasBits(pg.state, flag)) {
                    int count = pg.items.size();
                    for (int k = 0; k < count; k++)
                        to.add(pg.items.get(k).type);
                }
            }
        }

        public void clearFlags(int flag) {
            PageGroup pg;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (pg != null)
                    pg.state = clearBits(pg.state, flag);
            }
        }

        public void setFlags(int flag) {
            PageGroup pg;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (pg != null)
                    pg.state = setBits(pg.state, flag);
            }
        }

        public boolean anyFlagSet(int flag) {
            PageGroup pg;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (hasBits(pg.state, flag))
                    return true;
            }
            return false;
        }

        /**
         * Counts items on flagged pages, not the pages themselves.
         */
        public int countFlaggedItems(int flag) {
            PageGroup pg;
            int total = 0;
            int max = getPageCount();
            for (int i = 0; i < max; i++) {
                pg = pages.get(i);
                if (hasBits(pg.state, flag))
                    total += pg.items.size();
            }
            return total;
        }
    }

    // remove entries without item info
    private void cleanItems() {
        TreeNode itemNode;
        TreeNode sub;
        // Walks from the last child down so a removal does not shift the children still to be
        // visited; a child stays only if it is named item and has non-empty source/word and
        // target/correctAnswers/word values.
        for (int i = itemsNode.ChildCount() - 1; i >= 0; i--) {
            itemNode = itemsNode.children.get(i);
            if (!"item".equals(itemNode.name))
                this.removeNode(itemNode);
            else {
                sub = findNode("source/word", itemNode);
                if ((sub == null) || (sub.value == null) || (sub.value.isEmpty()))
                    this.removeNode(itemNode);
                else {
                    sub = findNode("target/correctAnswers/word", itemNode);
                    if ((sub == null) || (sub.value == null) || (sub.value.isEmpty()))
                        this.removeNode(itemNode);
                }
            }
        }
    }

    public int getItemCount() {
        // itemArray is only meaningful while ready, so 0 is returned otherwise.
        if (!ready)
            return 0;
        return itemArray.length;
    }

    // returns index of item with id itemCode
    public int indexOfItemId(String itemCode) {
        int count;
        int result = -1;
        if (ready) {
            // The catch turns any failure in the scan, such as an item whose type is still null,
            // into -1.
            try {
                count = itemArray.length;
                for (int i = 0; i < count; i++) {
                    if (itemArray[i].type.equals(itemCode)) {
                        result = i;
                        break;
                    }
                }
            } catch (Exception e) {
                result = -1;
            }
        }
        return result;
    }

    public TreeNode getItem(int index) {
        if (ready && (index >= 0) && (index < itemArray.length))
            return itemArray[index];
        return null;
    }

    // returns the html reference of the item's word
    public final String getNodeText(TreeNode item) {
        if (item == null) return null;
        // The item's value is read as a datapool index with -1 as fallback, and the html-ref under
        // that entry is returned, or null if the path does not resolve.
        int idx = FormatUtils.parseInt(item.value, -1);
        return getHtmlRef(idx);
    }

    public final String getText(int index) {
        return getPathValue(index, "text");
    }

    public final String getHtmlRef(int index) {
        return getPathValue(index, "html-ref");
    }

    private String getPathValue(int index, String section) {
        // datapool/datapoolentry[index]/[0]/section
        String path = "[" + String.valueOf(index) + "]/[0]/" + section;
        TreeNode itemNode = findNode(path, dataPoolNode);
        if (itemNode == null)
            return null;
        return itemNode.value;
    }

    public final String getTextAt(int index, boolean fromSelected) {
        String result = null;
        if (ready) {
            // fromSelected reads from matches, the list the last selectMatches call built;
            // otherwise from itemArray. An index out of range or a state that is not ready yields
            // null.
            if (fromSelected) {
                if ((index >= 0) && (index < matches.size()))
                    result = getNodeText(matches.get(index));
            } else {
                if ((index >= 0) && (index < itemArray.length))
                    result = getNodeText(itemArray[index]);
            }
        }
        return result;
    }

    @Override
    public void clearAll() {
        // Derived state is dropped first so that itemArray, matches and groups no longer refer to
        // nodes of the tree being cleared.
        resetState();
        super.clearAll();
    }

    public final String getAnswerText(TreeNode node) {
        return lookupAnswer(node);
    }

    public final String getAnswerAt(int index, boolean fromSelected) {
        String result = null;
        if (ready) {
            if (fromSelected) {
                if ((index >= 0) && (index < matches.size()))
                    result = lookupAnswer(matches.get(index));
            } else
            if ((index >= 0) && (index < itemArray.length))
                result = lookupAnswer(itemArray[index]);
        }
        return result;
    }

    /**
     * Items are source/word nodes, so the grandparent is the item entry that carries id, target
     * and occurrence data; lookupAnswer, readNumber and getUnitDisplay all start from it.
     */
    public TreeNode getGrandparent(TreeNode node) {
        TreeNode parent;
        if (node != null) {
            parent = node.parent;
            if (parent != null)
                return parent.parent;
        }
        return null;
    }

    private final String lookupAnswer(TreeNode item) {
        String result = null;
        if (item != null) {
            TreeNode itemParent = getGrandparent(item);
            TreeNode dataNode = findNode("target/correctAnswers/word", itemParent);
            if (dataNode != null) {
                // Integer.parseInt throws on a non-numeric answer value rather than yielding null,
                // and the exception reaches the caller.
                int itemIndex = Integer.parseInt(dataNode.value);
                result = getHtmlRef(itemIndex);
            }
        }
        return result;
    }

    public void collectNames(ArrayList<String> result) {
        // Flag value 2 is the one applyMarks sets, so this returns the ids of every item on pages
        // marked that way.
        collectNamesByFlag(result, 2);
    }

    public void collectNamesByFlag(ArrayList<String> out, int flag) {
        if (out == null) return;
        out.clear();
        int count = getGroupCount();
        for (int k = 0; k < count; k++)
            groups.get(k).collectIds(out, flag);
    }

    /**
     * Marks whole pages, not single items: if a page holds ids a and b and selected is [a], the
     * page gets flag 2 and collectNames then yields both a and b. Null and empty strings are
     * skipped.
     */
    public void applyMarks(ArrayList<String> selected) {
        int max;
        String s;
        if (selected == null) return;
        if (selected.size() == 0) return;
        max = selected.size();
        for (int i = 0; i < max; i++) {
            s = selected.get(i);
            if (s == null) continue;
            if (s.isEmpty()) continue;
            int count = getGroupCount();
            for (int k = 0; k < count; k++)
                groups.get(k).setFlagForId(s, 2);
        }
    }

    public void collectByFlag(ArrayList<TreeNode> out, int flag) {
        // The output list is cleared first, then filled group by group in the sorted order.
        if (out == null) return;
        out.clear();
        int count = getGroupCount();
        for (int k = 0; k < count; k++)
            groups.get(k).collectItemsByFlag(out, flag);
    }

    int selection = 0;

    public void setSelection(int value) {
        selection = value;
    }

    /**
     * 0 until the catalog answers, -1 after an empty response, -666 after a failed parse, and
     * otherwise the number of children of the catalog root.
     */
    public int getLoadState() {
        return this.loadState;
    }

    TreeNode itemsNode = null;
    TreeNode dataPoolNode = null;
    TreeNode[] itemArray = null;

    Collator collator = Collator.getInstance();
    public int errorCount = 0;

    private boolean ready = false;
    private int loadState = 0;

    /**
     * An out-of-range groupIndex, negative included, checks every group instead.
     */
    public boolean hasFlagAnywhere(int groupIndex, int flag) {
        int max = getGroupCount();
        if ((groupIndex >= 0) && (groupIndex < max))
            return groups.get(groupIndex).anyFlagSet(flag);
        for (int i = 0; i < max; i++) {
            UnitGroup group = groups.get(i);
            if (group.anyFlagSet(flag))
                return true;
        }
        return false;
    }

    public boolean hasFlagAt(int groupIndex, int pageNo, int flag) {
        if ((groupIndex < 0) || (groupIndex >= getGroupCount()))
            return false;
        return groups.get(groupIndex).hasFlagOn(pageNo, flag);
    }

    public boolean setFlagAll(int flags) {
        int max = getGroupCount();
        for (int i = 0; i < max; i++) {
            UnitGroup group = groups.get(i);
            group.setFlags(flags);
        }
        return true;
    }

    /**
     * Both operands are cut to their low 16 bits first, so higher bits never count. Example:
     * hasBits(0x10001, 0x10000) is false because the masks leave 0x0001 and 0.
     */
    public static boolean hasBits(int value, int bits) {
        value &= 0xffff;
        bits &= 0xffff;
        if ((value & bits) != 0) return true;
        return false;
    }

    /**
     * Clearing also drops any bits of value above the low 16. Example: clearBits(0x10003, 1) masks
     * value to 0x0003, inverts 0x0001 and returns 0x0002.
     */
    public static int clearBits(int value, int bits) {
        value &= 0xffff;
        bits &= 0xffff;
        bits = ~bits;
        value &= bits;
        return value;
    }

    /**
     * Unlike the other two helpers this does not mask, so bits above the low 16 pass through.
     */
    public static int setBits(int value, int bits) {
        return value | bits;
    }

    public void clearFlagAll(int flags) {
        int max = getGroupCount();
        for (int i = 0; i < max; i++) {
            UnitGroup group = groups.get(i);
            group.clearFlags(flags);
        }
    }

    /**
     * page is a list position inside the group; a negative page switches the flag for the whole
     * group at once.
     */
    public void updateFlags(int index, int page, int flag) {
        if ((index < 0) || (index >= getGroupCount()))
            return;
        groups.get(index).toggleFlags(page, flag);
    }

    public ArrayList<TreeNode> getMatches() {
        return matches;
    }

    /**
     * Sums the item counts over the group's pages.
     */
    public int countGroupItems(int groupIndex) {
        int total = 0;
        if ((groupIndex >= 0) && (groupIndex < getGroupCount())) {
            UnitGroup group = groups.get(groupIndex);
            int max = group.getPageCount();
            for (int i = 0; i < max; i++)
                total += group.countPageItems(i);
        }
        return total;
    }

    /**
     * An out-of-range groupIndex, negative included, sums the flagged items across all groups.
     */
    public int countFlagged(int groupIndex, int flag) {
        int total = 0;
        int max = getGroupCount();
        if ((groupIndex >= 0) && (groupIndex < max))
            return groups.get(groupIndex).countFlaggedItems(flag);
        for (int i = 0; i < max; i++) {
            total += groups.get(i).countFlaggedItems(flag);
        }
        return total;
    }

    /**
     * A bad page position gives the text not found, while a bad group index gives null.
     */
    public String getGroupDisplay(int groupIndex, int pageIndex) {
        if ((groupIndex < 0) || (groupIndex >= getGroupCount()))
            return null;
        return groups.get(groupIndex).getPageDisplay(pageIndex);
    }

    public String getGroupName(int groupIndex) {
        if ((groupIndex < 0) || (groupIndex >= getGroupCount()))
            return null;
        return groups.get(groupIndex).name;
    }

    public int getGroupSize(int groupIndex) {
        if ((groupIndex < 0) || (groupIndex >= getGroupCount()))
            return 0;
        return groups.get(groupIndex).getPageCount();
    }

    public int countItems(int groupIndex, int pageIndex) {
        if ((groupIndex < 0) || (groupIndex >= getGroupCount()))
            return 0;
        return groups.get(groupIndex).countPageItems(pageIndex);
    }

    /**
     * Appends to the list without clearing it, page by page in sorted order.
     */
    public void collectGroupItems(int groupIndex, ArrayList<TreeNode> to) {
        UnitGroup group;
        if ((groupIndex < 0) || (groupIndex >= getGroupCount()))
            return;
        if (to == null)
            return;
        group = groups.get(groupIndex);
        int max = group.getPageCount();
        for (int i = 0; i < max; i++) {
            group.collectPageItems(to, i);
        }
    }

    /**
     * Returns the unit number of the item.
     */
    public int unitNumberOf(TreeNode item) {
        return getUnitNumber(item);
    }

    /**
     * Lookups are relative to the item's grandparent, and -1 comes back when the item has no
     * grandparent or the path is missing.
     */
    private int getUnitNumber(TreeNode item) {
        return readNumber(item, "occurrences/occurrence/unit/number");
    }

    /**
     * Unlike readNumber, the display index goes through Integer.parseInt, so a non-numeric value
     * throws; the text stays n/a when the grandparent or display node is missing.
     */
    private String getUnitDisplay(TreeNode item) {
        String text = "n/a";
        TreeNode display;
        TreeNode parent;
        parent = getGrandparent(item);
        if (parent != null) {
            display = findNode("occurrences/occurrence/unit/display", parent);
            if (display != null)
                text = getText(Integer.parseInt(display.value));
        }
        return text;
    }

    private int getPageNumber(TreeNode item) {
        // pageKey names the second-level element, page by default or the metadata secondLevel
        // value set in onLoaded.
        return readNumber(item, "occurrences/occurrence/" + pageKey + "/number");
    }

    public String getPageDisplay(TreeNode item) {
        // readNumber's result goes straight to getText, so a missing display number is looked up
        // as index -1.
        return getText(readNumber(item, "occurrences/occurrence/" + pageKey + "/display"));
    }

    private int readNumber(TreeNode item, String path) {
        TreeNode node;
        TreeNode parent;
        int result = -1;
        parent = getGrandparent(item);
        if (parent != null) {
            node = findNode(path, parent);
            if (node != null) {
                result = FormatUtils.parseInt(node.value, -1);
            }
        }
        return result;
    }

    ArrayList<UnitGroup> groups = new ArrayList<UnitGroup>();
    ArrayList<TreeNode> matches = new ArrayList<TreeNode>();

    /**
     * Adds a sortkey node holding the entry's text to each referenced datapool entry that lacks
     * one; entries that already have a sortkey are left alone.
     */
    private void fillSortKeys() {
        if (!ready)
            return;
        if (dataPoolNode == null)
            return;
        int count = itemArray.length;
        for (int i = 0; i < count; i++) {
            int index = FormatUtils.parseInt(itemArray[i].value, -1);
            if (index >= 0) {
                String path = "[" + String.valueOf(index) + "]/[0]/sortkey";
                TreeNode sortNode = findNode(path, dataPoolNode);
                if (sortNode == null) {
                    path = "[" + String.valueOf(index) + "]/[0]";
                    TreeNode itemNode = findNode(path, dataPoolNode);
                    if (itemNode != null) {
                        String text = getPathValue(index, "text");
                        addNode(itemNode, "sortkey", text, 0);
                    }
                }
            }
        }
    }

    /**
     * Only distractor lists with at least two children are touched; each candidate whose text is
     * missing, empty, unparsable or longer than the activity's limit is removed, walking backwards
     * so removals do not shift the unvisited ones.
     */
    private void filterDistractors() {
        if (!ready)
            return;
        int count;
        if (dataPoolNode == null) return;
        if (itemArray == null) return;
        int maxLength = activity.getMaxDistractorLength(this);
        int max = itemArray.length;
        for (int index = 0; index < max; index++) {
            TreeNode context = getGrandparent(itemArray[index]);
            TreeNode target = findNode("target/distractors", context);
            if (target == null) continue;
            count = target.ChildCount();
            if (count < 2) continue;
            for (int i = count - 1; i >= 0; i--) {
                TreeNode cand = target.children.get(i);
                String text = null;
                try {
                    int textIndex = Integer.parseInt(cand.value);
                    text = getText(textIndex);
                } catch (Exception ex) {
                }
                if ((text == null) || (text.isEmpty()) || (text.length()>maxLength))
                    this.removeNode(cand);
            }
        }
    }

    /**
     * Groups are keyed by the pair of unit display text and unit number. Each item's id is copied
     * into its type so lookups by id work later, and items without an id are counted in errorCount
     * instead of being placed on a page.
     */
    private void buildGroups() {
        TreeNode item;
        TreeNode grandparent;
        UnitGroup group;
        TreeNode id;
        int count = itemArray.length;
        for (int i = 0; i < count; i++) {
            item = itemArray[i];
            grandparent = getGrandparent(item);
            String name = getUnitDisplay(item);
            group = findGroup(name, getUnitNumber(item));
            if (group == null) {
                group = new UnitGroup(name, getUnitNumber(item));
                groups.add(group);
            }

            id = findNode("id", grandparent);
            if (id != null) {
                item.type = id.value;
                group.addNode(item, getPageNumber(item));
            } else
                errorCount++;
        }
    }

    private UnitGroup findGroup(String name, int unitNumber) {
        int count = groups.size();
        for (int i = 0; i < count; i++) {
            UnitGroup one = groups.get(i);
            if ((one.unitNumber == unitNumber) && (one.name.equals(name))) {
                return groups.get(i);
            }
        }
        return null;
    }

    /**
     * Each group is cleared before the list is emptied, so its pages and item lists are released
     * too.
     */
    private void clearGroups() {
        for (int i = 0; i < groups.size(); i++) {
            UnitGroup group = groups.get(i);
            group.clear();
        }
        this.groups.clear();
    }

    TreeParser catalog;
    ArrayList<String> usedIds = new ArrayList<String>();
    String pageKey = "page";
    ArrayList<String> reserved = new ArrayList<String>();
    public String responseText = "";

    /**
     * After this every accessor guarded by ready returns its empty value until onLoaded runs
     * again.
     */
    private void resetState() {
        matches.clear();
        clearGroups();
        ready = false;
        itemsNode = null;
        dataPoolNode = null;
        itemArray = null;
    }

    private void loadItems() {
        TreeNode itemNode;
        UnitGroup unit;
        if (itemsNode == null) return;
        this.errorCount = 0;
        // itemArray must already have one slot per child of itemsNode; onLoaded sizes it that way
        // before calling here.
        int count = itemsNode.ChildCount();
        for (int i = 0; i < count; i++) {
            itemNode = itemsNode.children.get(i);
            TreeNode sourceNode = findNode("source/word", itemNode);
            // A null source node still fills its slot but counts as an error, which keeps ready
            // false and skips group building.
            itemArray[i] = sourceNode;

            if (sourceNode == null)
                errorCount++;
        }

        ready = (errorCount == 0);
        if (ready) {
            buildGroups();
            // sort group nodes
            Collections.sort(groups, new UnitComparator());
            // sort page nodes
            count = getGroupCount();
            for (int j = 0; j < count; j++) {
                unit = groups.get(j);
                unit.sortPages();
            }
        }
        // Checked again because buildGroups raises errorCount for items without an id; such items
        // leave ready false even though groups were built.
        ready = errorCount == 0;
    }

    private void requestCatalog() {
        String requestUrl = getServiceUrl() + "/catalog?r=3";
        // The download reports back through CatalogCallback, which calls handleResponse to fill
        // catalog and set loadState.
        FileDownloadTask task = new FileDownloadTask(requestUrl, null, null, null, null,
                new CatalogCallback());
        task.execute();
    }

    public String getServiceUrl() {
        return activity.getServerUrl();
    }

    // returns the item whose id equals itemCode
    public TreeNode findItemById(String itemCode) {
        // Returns null when not ready, when nothing matches, or when the scan throws, for example
        // on an item whose type is null.
        TreeNode result = null;
        if (ready) {
            try {
                int count = itemArray.length;
                for (int i = 0; i < count; i++) {
                    if (itemArray[i].type.equals(itemCode))
                        return itemArray[i];
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Looks only at items on pages with flag 1, in group then page order, and keeps those that
     * progress.isDue accepts, stopping at count. The check comes after adding, so a count of 0 or less
     * still yields at most one match.
     */
    public int selectMatches(int count, CardProgress progress, ArrayList<String> fallbackIds) {
        TreeNode card;
        TreeNode hitCard;
        int available = 0;
        int pick = 0;
        matches.clear();
        ArrayList<TreeNode> itemList = new ArrayList<TreeNode>();
        int max = getGroupCount();
        for (int i = 0; i < max; i++) {
            groups.get(i).collectItemsByFlag(itemList, FLAG_LEARNING);
        }
        int cardCount = itemList.size();
        for (int i = 0; i < cardCount; i++) {
            card = itemList.get(i);
            if (progress.isDue(card)) {
                matches.add(card);
                available++;
            }
            if (available >= count)
                break;
        }
        int foundCount = matches.size();
        // Only when nothing is due do the items whose ids are listed in fallbackIds become the
        // matches, again up to count. Ids that are not found are skipped.
        if ((foundCount == 0) && (fallbackIds != null)) {
            max = fallbackIds.size();
            for (int i = 0; i < max; i++) {
                hitCard = findItemById(fallbackIds.get(i));
                if (hitCard != null) {
                    matches.add(hitCard);
                    pick++;
                    if (pick >= count)
                        break;
                }
            }
            foundCount = matches.size();
        }
        // Every match's id is added to usedIds unless already present, so usedIds grows across
        // calls in first-selected order until clearChildren empties it.
        int waiting = matches.size();
        for (int i = 0; i < waiting; i++) {
            String typeId = matches.get(i).type;
            if (usedIds.indexOf(typeId) < 0) {
                usedIds.add(typeId);
            }
        }
        return matches.size();
    }

    /**
     * This only acts on an instance created with load true. The fresh tree drops the previous
     * catalog before the new request.
     */
    public void reload() {
        if (catalog != null) {
            catalog = new TreeParser();
            requestCatalog();
        }
    }

    private void handleResponse(long fragments, String label) {
        // A fragment count of zero is taken as no data: the catalog is emptied and loadState
        // becomes -1.
        if (fragments == 0) {
            catalog.clearChildren();
            loadState = -1;
        } else {
            try {
            String json = label;
            // A label starting with csv.encoded has that prefix removed and the rest passed to
            // ProductStarterView.decryptPayload; any other label is parsed as JSON directly.
            if (label.indexOf("csv.encoded") == 0)
                json = ProductStarterView.decryptPayload(label.substring("csv.encoded".length()));
            ByteArrayInputStream content = new ByteArrayInputStream(json.getBytes("UTF-8"));
            catalog.loadJson(content, true);
            // The root child count is also the product count that readProductInfo and
            // findProductInfo use as their bound.
            loadState = catalog.getRootChildCount();
            } catch (Exception ex) {
                // Any exception from decoding, encoding or parsing leaves an empty catalog and
                // loadState -666.
                catalog.clearChildren();
                loadState = -666;
            }
        }
        // The activity is notified in every case, so it has to check getLoadState to tell success
        // from failure.
        activity.onCatalogLoaded(this);
    }

    @Override
    protected void onLoaded() {
        TreeNode sub;
        try {
            // Old matches and groups go first so nothing from a previous load survives; a
            // secondLevel node with a null value falls back to page.
            matches.clear();
            clearGroups();
            sub = findNode("vocabTest/metadata/secondLevel", null);
            if (sub != null) {
                pageKey = sub.value;
                if (pageKey == null)
                    pageKey = "page";
            }

            ready = false;
            // errorCount stays -1 when there are no items, telling an empty test apart from a
            // loaded one with no errors.
            errorCount = -1;
            dataPoolNode = findNode("vocabTest/datapool", null);
            // vocabTest/datapool/datapoolentry[index]/[0]/text
            itemsNode = findNode("vocabTest/items", null);

            if (itemsNode != null) {
                int count = itemsNode.ChildCount();
                // With no items element or no children, itemArray is not rebuilt and ready stays
                // false.
                if (count > 0) {
                    itemArray = new TreeNode[count];
                    loadItems();
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a non-numeric unit display index in getUnitDisplay, ends
            // loading with ready false.
            ready = false;
        }
    }

    public ArrayList<String> takeIds(int count) {
        // When usedIds has count entries or fewer, the list itself is returned, so later changes
        // to usedIds show through it; otherwise a new list holds the first count ids.
        if (usedIds.size() <= count) {
            return usedIds;
        } else {
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                result.add(usedIds.get(i));
            }
            return result;
        }
    }

    @Override
    public void clearChildren() {
        resetState();
        super.clearChildren();
        // Unlike clearAll, this also forgets the ids recorded by selectMatches.
        usedIds.clear();
    }

    public boolean readProductInfo(int childIndex, CardEntry target) {

        // Returns false before a successful catalog response and for a childIndex at or past the
        // product count.
        if ((catalog == null) || (loadState <= 0))
            return false;

        if (childIndex >= loadState)
            return false;

        TreeNode product = catalog.findNode("[" + String.valueOf(childIndex) + "]", null);
        target.appVersion = catalog.getValue("appVersion", product);
        target.productId = catalog.getValue("productId", product);
        target.title = catalog.getValue("productName", product);
        target.productVersion = catalog.getValue("productVersion", product);
        target.cardCount = catalog.getValue("cardsCount", product);
        // cardCount, packageType and infinitiveCount default to the text 0 when missing; the other
        // fields keep whatever getValue returns.
        if (target.cardCount == null)
            target.cardCount = "0";
        target.imageUrl = catalog.getValue("productImage", product);
        target.language = catalog.getValue("primaryTargetLocale", product);
        target.demo = catalog.getValue("demo", product);
        target.category = catalog.getValue("groupIdentifier", product);
        target.groupName = catalog.getValue("groupName", product);
        target.sortOrder = catalog.getValue("groupSortIndex", product);
        target.lineName = catalog.getValue("languageDescription", product);
        target.languageIconUrl = catalog.getValue("languageIconUrl", product);
        target.sizeInBytes = catalog.getValue("sizeInBytes", product);
        target.bandId = catalog.getValue("bandID", product);
        target.packageType = catalog.getValue("packageType", product);
        if ((target.packageType == null) || (target.packageType.isEmpty()))
            target.packageType = "0";
        // When productId is present, demo is derived from its _demo suffix and the catalog's own
        // demo value is replaced.
        if (target.productId != null)
        {
            if (target.productId.endsWith("_demo"))
                target.demo = "true";
            else
                target.demo = "false";
        }
        target.infinitiveCount = catalog.getValue("infinitiveCount", product);
        if ((target.infinitiveCount == null) || (target.infinitiveCount.isEmpty()))
            target.infinitiveCount = "0";

        target.packageTypeVersion = catalog.getValue("packageTypeVersion", product);


        return true;

    }

    public boolean findProductInfo(String productId, CardEntry target) {
        // A loadState of -1 or -666 makes the loop run zero times, so those cases also return
        // false; the first product whose productId matches exactly is read.
        if ((catalog == null) || (loadState == 0))
            return false;
        if ((productId == null) || (productId.isEmpty()))
            return false;
        for (int i = 0; i < loadState; i++) {
            TreeNode product = catalog.findNode("[" + String.valueOf(i) + "]", null);
            TreeNode pId = catalog.findNode("productId", product);
            if (pId != null) {
                if ((pId.value != null) && (pId.value.equals(productId)))
                    return readProductInfo(i, target);
            }
        }
        return false;
    }

    /**
     * The page bit that selectMatches, collectFlaggedPages, buildUnitJson and parse work with.
     */
    private static final int FLAG_LEARNING = 1;

    public boolean collectItemsOfGroup(int index, ArrayList<TreeNode> to) {
        if (to == null) return false;
        to.clear();
        // An out-of-range index, negative included, collects every group's items in group then
        // page order; the list is cleared first in both cases.
        if ((index < 0) || (index >= groups.size())) {
            // add all
            int count = groups.size();
            for (int i = 0; i < count; i++) {
                UnitGroup ug = groups.get(i);
                int max = ug.getPageCount();
                for (int j = 0; j < max; j++) {
                    ug.collectPageItems(to, j);
                }
            }
            return true;
        }
        UnitGroup unit = groups.get(index);
        int max = unit.getPageCount();
        for (int j = 0; j < max; j++) {
            unit.collectPageItems(to, j);
        }
        return true;
    }

    /**
     * Writes one object per page flagged with FLAG_LEARNING, unit as text and page as a number;
     * unit 3 with pages 2 and 5 flagged gives [{"unit":"3","page":2},{"unit":"3","page":5}], the
     * shape parse reads back.
     */
    public String buildUnitJson() {
        StringWriter sw = null;
        JsonWriter writer = null;
        String resultText = null;
        int count = 0;
        try {
            sw = new StringWriter();
            writer = new JsonWriter(sw);
            writer.beginArray();
            int total = groups.size();
            for (int i = 0; i < total; i++) {
                UnitGroup ug = groups.get(i);
                boolean used = ug.anyFlagSet(FLAG_LEARNING);
                if (!used) continue;
                count++;
                ArrayList<PageGroup> pages = new ArrayList<PageGroup>();
                ug.collectFlaggedPages(pages);
                int max = pages.size();
                for (int j = 0; j < max; j++) {
                    writer.beginObject();
                    writer.name("unit").value(String.valueOf(ug.unitNumber));
                    writer.name("page").value(pages.get(j).getPageNumber());
                    writer.endObject();
                }
            }
            writer.endArray();

        } catch (java.lang.Exception e) {
            // incomplete output is discarded
            sw = null;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
                if (sw != null) {
                    sw.flush();
                    resultText = sw.getBuffer().toString();
                    sw = null;
                }
            } catch (java.lang.Exception e) {
            }
        }
        // count counts groups with a flagged page, so no flagged page at all yields null rather
        // than an empty array; after an exception sw is null and resultText stays null as well.
        if (count == 0) resultText = null;
        return resultText;
    }

    private UnitGroup findGroupByKey(String key) {
        int max;
        if ((key == null) || (key.isEmpty()))
            return null;

        // A key that parses to 0 or more is matched against unit numbers; anything else, including
        // a negative number or text that falls back to -1000, is matched against group names.
        int unitNumber = FormatUtils.parseInt(key, -1000);
        if (unitNumber >= 0) {
            max = getGroupCount();
            for (int i = 0; i < max; i++) {
                if (groups.get(i).unitNumber == unitNumber)
                    return groups.get(i);
            }
        } else {
            max = getGroupCount();
            for (int i = 0; i < max; i++) {
                if (groups.get(i).name.equals(key))
                    return groups.get(i);
            }
        }
        return null;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public String getBookName() {
        TreeNode node = findNode("vocabTest/metadata/bookName", null);
        return (node != null) ? node.value : null;
    }

    @Override
    public int parse(MainActivity parent, InputStream data) {
        int result = 0;
        // unit/page style parser
        clearFlagAll(FLAG_LEARNING);
        if (data != null) {
            TreeParser stored = new TreeParser();
            stored.loadJson(data, true);
            // The returned count is the number of stored entries, including those skipped for
            // unknown units or pages.
            result = stored.getRootChildCount();
            try {
                for (int i = 0; i < result; i++) {
                    TreeNode entry = stored.root.children.get(i);

                    UnitGroup unit = null;
                    TreeNode node = stored.findNode("unit", entry);
                    if (node != null) {
                        unit = findGroupByKey(node.value);
                    }
                    if (unit == null) continue;

                    node = stored.findNode("page", entry);
                    if (node != null) {
                        int pageNumber = -1;
                        try {
                            // Float parsing accepts values such as 2.0, which the cast truncates
                            // to page 2; an unparsable value leaves -1, which only matches a page
                            // numbered -1.
                            pageNumber = (int) Float.parseFloat(node.value);
                        } catch (java.lang.Exception e) {
                        }
                        // Pages are looked up by page number here, not by list position.
                        PageGroup pg = unit.findPage(pageNumber);
                        if (pg == null) continue;
                        // Assigning replaces the whole state, so other bits on that page, such as
                        // flag 2, are dropped.
                        pg.state = FLAG_LEARNING;
                    }

                }
            } finally {
                // The temporary tree is cleared even when handling an entry throws.
                stored.clearAll();
            }
        }
        return result;
    }

}
