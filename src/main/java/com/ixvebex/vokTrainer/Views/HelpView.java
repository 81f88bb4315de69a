/*
 * Shows help on phones as an expandable list in which each of five group titles expands to one
 * HTML text. setupGroups builds the titles and a map from title to a list of texts, and onInit
 * hands both to HelpExpandableAdapter, which looks a group's children up by its title. onClick
 * toggles the menu and dims the clicked view while the menu is disabled.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Hilfe
 */
public class HelpView extends ScreenController {

    /** Die Überschriften der einzelnen Gruppen der Expandable Listview */
    List<String> groupTitles;
    /**
     * This field stays null if the layout lacks the list, in which case no groups are built.
     */
    ExpandableListView expandableListView;

    /**
     * Der Inhalt der einzelnen Gruppen: HashMap (Group-Title, Liste der Texte}
     */
    HashMap<String, List<String>> childTexts;

    public HelpView(MainActivity activity) {
        super(activity);
    }

    // Die einzelnen Texte der View. Wird im Einzelnen je nach Auswahl in der Liste
    // angezeigt

    private String tagestrainingText(){

        // The caption parts are concatenated into one HTML string, which getChildView renders.
        return getCaption(R.string.form_hilfe_tagestraining_text0) +
                getCaption(R.string.form_hilfe_tagestraining_text1) +
                getCaption(R.string.form_hilfe_tagestraining_text2) +
                getCaption(R.string.form_hilfe_tagestraining_text3) +
                getCaption(R.string.form_hilfe_tagestraining_text4) +
                getCaption(R.string.form_hilfe_tagestraining_text5);
    }

    private String woerterbuchText(){

        return getCaption(R.string.form_hilfe_woerterbuch_text0) +
                getCaption(R.string.form_hilfe_woerterbuch_text1);
    }

    private String extratrainingText(){

        return getCaption(R.string.form_hilfe_extratraining_text0) +
                getCaption(R.string.form_hilfe_extratraining_text1) +
                getCaption(R.string.form_hilfe_extratraining_text2) +
                getCaption(R.string.form_hilfe_extratraining_text3);
    }



    private String hauptmenueText(){

        return getCaption(R.string.form_hilfe_hauptmenue_text0);
    }


    /**
     * Vorbereitung der Daten für den HelpExpandableAdapter, welcher für die Darstellung
     * der Liste und ihres Inhalts zuständig ist.
     *
     */
    private void setupGroups(){

        // Fresh collections are created on each call, and the adapter keeps references to these
        // same objects.
        groupTitles = new ArrayList<>();
        childTexts = new HashMap<>();

        // Gruppentitel
        groupTitles.add(getCaption(R.string.form_hilfe_tagestraining_caption));
        groupTitles.add(getCaption(R.string.form_hilfe_extratraining_caption));
        groupTitles.add(getCaption(R.string.form_hilfe_wortschaetze_caption));
        groupTitles.add(getCaption(R.string.form_hilfe_statistik_caption));
        groupTitles.add(getCaption(R.string.form_hilfe_hauptmenue_caption));


        // Each text is built in its own try, so a failing caption leaves only that list empty, and
        // its group then expands to nothing.
        List<String> tagestrainingItemList = new ArrayList<>();
        try {
            tagestrainingItemList.add(tagestrainingText());
        } catch( Exception e){
        }
        List<String> woerterbuchItemList = new ArrayList<>();
        try {
            woerterbuchItemList.add(woerterbuchText());
        } catch( Exception e){
        }
        List<String> extratrainingItemList = new ArrayList<>();
        try {
            extratrainingItemList.add(extratrainingText());
        } catch( Exception e){
        }
        List<String> hauptmenueItemList = new ArrayList<>();
        try {
            hauptmenueItemList.add(hauptmenueText());
        } catch( Exception e){
        }

        List<String> wortschaetzeItemList = new ArrayList<>();
        try {
            wortschaetzeItemList.add(getCaption(R.string.form_hilfe_wortschaetze_text0)
                    + getCaption(R.string.form_hilfe_wortschaetze_text1)
                    + getCaption(R.string.form_hilfe_wortschaetze_text2));
        } catch( Exception e){
        }

        List<String> statistikItemList = new ArrayList<>();
        try {
            statistikItemList.add(getCaption(R.string.form_hilfe_statistik_text0)
                    + getCaption(R.string.form_hilfe_statistik_text1));
        } catch( Exception e){
        }

        // Die Gruppentitel dienen als Schlüssel für die Texte.
        childTexts.put(groupTitles.get(0), tagestrainingItemList);
        // The map is keyed by the title string, in the titles' order from 0 to 4. If two captions
        // resolve to the same text, the later put replaces the earlier list and both groups show
        // it.
        childTexts.put(groupTitles.get(1), extratrainingItemList);
        childTexts.put(groupTitles.get(2), wortschaetzeItemList);
        childTexts.put(groupTitles.get(3), statistikItemList);
        childTexts.put(groupTitles.get(4), hauptmenueItemList);

    }

    private void updateEnabledState( View v ){
        if( v != null ){
            // Disabled views drop to 30 % opacity.
            boolean enabled = activity.isMenuEnabled();
            v.setEnabled( enabled );
            if( enabled )
                v.setAlpha( 1.0f );
            else
                v.setAlpha( 0.3f );
        }
    }

    // ScreenController overrides

    @Override
    protected int getLayoutId() {
        return R.layout.cview_hilfe;
    }

    @Override
    protected void onInit() {

        // Nothing is set up before the layout is inflated. An exception while building the groups
        // or the adapter is swallowed and leaves the list without groups.
        if( rootView != null) {

            // Caption setzen
            setFormCaption(R.string.form_caption_hilfe);

            // ViewModule initialisieren
            try {

                // Listview suchen
                expandableListView = rootView.findViewById(R.id.expandableListView1);

                if( expandableListView != null){

                    // Gruppen erstellen
                    setupGroups();

                    // Adapter anlegen
                    HelpExpandableAdapter adapter = new HelpExpandableAdapter(rootView.getContext(), groupTitles, childTexts);
                    // The groups must be built first, since the adapter reads groupTitles and
                    // childTexts from the start.
                    expandableListView.setAdapter(adapter);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onClick( View v){
        // Toggling before updateEnabledState lets it read the new menu state.
        activity.toggleMenu();
        updateEnabledState( v );
    }


    /**
     * Adapter für ExpandableListViews
     */
    public class HelpExpandableAdapter extends BaseExpandableListAdapter {

        // Variablen
        private List<String> groupTitles;
        private HashMap<String, List<String>> childTexts;

        // Konstruktoren
        public HelpExpandableAdapter(Context context, List<String> titles, HashMap<String, List<String>> texts) {
            // context is not stored; views are inflated with the enclosing screen's inflater.
            this.groupTitles = titles;
            this.childTexts = texts;
        }

        // Getter
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The title at groupPosition is looked up first, then the child in that title's list.
            return this.childTexts.get(this.groupTitles.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String helpText = (String) getChild(groupPosition, childPosition);
            // A new row is inflated for every child without using convertView, and the text is
            // rendered as HTML.
            View tempView = inflater.inflate(R.layout.cview_hilfe_listitem, null);

            if( tempView != null){
                TextView caption = tempView.findViewById(R.id.caption);
                if( caption != null)
                    caption.setText(Html.fromHtml(helpText));
            }

            return tempView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group has one child, or none when its text failed to build.
            return this.childTexts.get(this.groupTitles.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // This is five after setupGroups.
            return this.groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String title = (String) getGroup(groupPosition);
            if (convertView == null) {
                // Group rows are recycled through convertView, and titles are shown as plain text
                // rather than HTML.
                convertView = inflater.inflate(R.layout.cview_hilfe_groupitem, null);
            }
            TextView caption = convertView.findViewById(R.id.caption);

            if( caption != null)
                caption.setText(title);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children report themselves as selectable, so taps on the text rows are delivered.
            return true;
        }
    }   // HelpExpandableAdapter

}	// class HelpView
