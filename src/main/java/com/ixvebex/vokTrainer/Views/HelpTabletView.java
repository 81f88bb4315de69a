/*
 * Shows help on tablets as a topic list beside a text area. Tapping a row stores its position as
 * the selected topic, redraws the list so the adapter highlights that row, and renders the topic's
 * HTML text. The constructor records this class as currentClass on the registered HelpView screen.
 * Row positions and the switch in showTopicText share one order (tagestraining, extratraining,
 * wortschaetze, statistik, hauptmenue), so both must change together. onClick toggles the menu and
 * dims the clicked view while the menu is disabled.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;

public class HelpTabletView extends ScreenController {

    // Constructor

    public HelpTabletView(MainActivity activity) {

        super(activity);

        // In der HelpView diese Tablet-Ansicht hinterlegen
        ScreenController currentScreen = this.activity.getScreen(HelpView.class);
        // Without a registered HelpView, nothing is recorded.
        if(currentScreen != null)
            currentScreen.currentClass = HelpTabletView.class;
    }



    // members

    ArrayList<Object> topicTitles = null;
    /**
     * This field stays null if the layout has no list, and onInit and the item-click handler then
     * skip the list work.
     */
    ListView helpListView;

    /**
     * This value is the index into topicTitles and into the showTopicText switch. It starts at the
     * first topic, so that topic's text shows on first display.
     */
    private int selectedTopic = 0;	// 0-based


    // private methods

    // Die einzelnen Texte der Themen

    private String tagestrainingText(){

        // Each topic text is the concatenation of its caption parts and is later passed through
        // Html.fromHtml as one string.
        return getCaption(R.string.form_hilfe_tagestraining_text0) +
                getCaption(R.string.form_hilfe_tagestraining_text1) +
                getCaption(R.string.form_hilfe_tagestraining_text2) +
                getCaption(R.string.form_hilfe_tagestraining_text3) +
                getCaption(R.string.form_hilfe_tagestraining_text4) +
                getCaption(R.string.form_hilfe_tagestraining_text5);
    }

    private String extratrainingText(){

        return getCaption(R.string.form_hilfe_extratraining_text0)
                +	getCaption(R.string.form_hilfe_extratraining_text1)
                +	getCaption(R.string.form_hilfe_extratraining_text2)
                +	getCaption(R.string.form_hilfe_extratraining_text3);
    }

    private String hauptmenueText(){

        return getCaption(R.string.form_hilfe_hauptmenue_text0);

    }

    private String wortschaetzeText(){

        return getCaption(R.string.form_hilfe_wortschaetze_text0)
                +	getCaption(R.string.form_hilfe_wortschaetze_text1)
                +	getCaption(R.string.form_hilfe_wortschaetze_text2);

    }

    private String statistikText(){

        return getCaption(R.string.form_hilfe_statistik_text0)
                +	getCaption(R.string.form_hilfe_statistik_text1);
    }


    private void setupTopics(){

        // A new list is built on every call. The method must only be called with rootView and
        // helpListView non-null, which onInit ensures.
        topicTitles = new ArrayList<Object>();

        // Themen-Überschriften
        topicTitles.add(getCaption(R.string.form_hilfe_tagestraining_caption));
        topicTitles.add(getCaption(R.string.form_hilfe_extratraining_caption));
        topicTitles.add(getCaption(R.string.form_hilfe_wortschaetze_caption));
        topicTitles.add(getCaption(R.string.form_hilfe_statistik_caption));
        topicTitles.add(getCaption(R.string.form_hilfe_hauptmenue_caption));

        // Die 'Datenquelle' des Listviews wird mit dem o.g. Listengerüst
        // befüllt.
        HelpListAdapter adapter = new HelpListAdapter(rootView.getContext(),
                R.layout.cview_wortschatz_vokabelliste_listitem,
                topicTitles);

        helpListView.setItemsCanFocus(true);
        // View's Adapter zuzuweisen
        helpListView.setAdapter(adapter);
    }

    private void showTopicText(){
        if( rootView != null){
            TextView textView = rootView.findViewById(R.id.helpTopicText);
            if( textView != null){

                // Values outside 0 to 4 match no case and leave the previous text in place.
                switch( selectedTopic ){
                    case 0:
                        textView.setText(Html.fromHtml(tagestrainingText()));
                        break;
                    case 1:
                        textView.setText(Html.fromHtml(extratrainingText()));
                        break;
                    case 2:
                        textView.setText(Html.fromHtml(wortschaetzeText()));
                        break;
                    case 3:
                        textView.setText(Html.fromHtml(statistikText()));
                        break;
                    case 4:
                        textView.setText(Html.fromHtml(hauptmenueText()));
                        break;
                }
            }
        }
    }

    private void updateEnabledState( View v ){
        if( v != null ){
            // Disabled views are drawn at 30 % opacity and enabled ones fully opaque.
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
    protected void onInnerItemClick( View item, int position, long id ){
        // Taps arrive here only because onInit registered the list with listenItemClickById.
        if( helpListView != null ){
            // The row position is taken directly as the topic index.
            selectedTopic = position;
            // zum Aktualisieren der "Topics-Liste" (damit markiert wird: Tagestraining, Wörterbücher, ...)
            helpListView.invalidateViews();
            // Markierten Text anzeigen
            showTopicText();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cview_hilfe_tablet;
    }

    @Override
    protected void onInit() {

        // Das Layout besteht aus Text und einer Liste, wo per kurzem Klick das Thema angezeigt wird.
        if( rootView != null){

            // Caption setzen
            setFormCaption(R.string.form_caption_hilfe);

            // ViewModule initialisieren
            try {

                // Registration, filling and the first text display happen only when the list
                // exists, and any exception during them is swallowed.
                helpListView = rootView.findViewById(R.id.viewHelpListView);

                if( helpListView != null)
                {
                    // OnInnerItemClick wird ausgeführt nach kurzem Druck auf ein Thema
                    listenItemClickById(R.id.viewHelpListView);
                    // setupTopics fuellt die helpListView mit den Themen
                    setupTopics();
                    // Text des gewählten Themas anzeigen
                    showTopicText();
                }
            }
            catch (Exception e)
            {
            }
        }


    }

    @Override
    public void onClick( View v){
        // The menu is toggled first, so updateEnabledState reads the new state.
        activity.toggleMenu();
        updateEnabledState( v );
    }



    @Override
    public void resetTimer(){

        // After the base reset the caption is restored. The topic text is only re-rendered when
        // the first topic is selected; other topics keep the text already shown.
        super.resetTimer();

        // Formularueberschrift
        setFormCaption(R.string.form_caption_hilfe);

        // Text des ersten Themas erneut anzeigen
        if( selectedTopic == 0 )
            showTopicText();
    }

    // Inner Class

    private class HelpListAdapter extends ArrayAdapter<Object> {

        /**
         * The adapter wraps topicTitles directly, so the list's order is the row order.
         */
        public HelpListAdapter(Context context, int textViewResourceId, ArrayList<Object> tocTitles) {

            super(context, textViewResourceId, tocTitles);
        }

        // Hebt das gewählte Thema hervor
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View tableRow = null;
            // The item is cast to String, since setupTopics adds only captions.
            String helpTopic = (String) getItem(position);

            // Recycled rows are reused as they come, so the background is set on every call: the
            // selected row gets the highlight and all others are cleared with resource 0.
            if (convertView == null) {
                tableRow = inflater.inflate(R.layout.cview_hilfe_groupitem_tablet,
                        null);
            } else {
                tableRow = convertView;
            }

            if(position == selectedTopic){
                tableRow.setBackgroundResource(R.drawable.listitem_light_blue);
            }

            else{
                tableRow.setBackgroundResource(0);
            }


            // A row without a caption view is returned unlabeled.
            TextView currentEntry = (TextView)tableRow
                    .findViewById(R.id.caption);

            if(currentEntry != null){
                currentEntry.setText(helpTopic);
            }

            return tableRow;
        }

    }	// class HelpListAdapter

}	// class HelpTabletView
