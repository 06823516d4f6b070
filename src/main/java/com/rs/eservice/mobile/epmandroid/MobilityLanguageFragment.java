package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits one mobility rating and a list of spoken languages, each with its own rating. UI state
 * lives in local lists that updateFormFromUI writes back into the active form.
 */
public class MobilityLanguageFragment extends BaseDetailFragment {

    private static final String TAG = "MobilityLanguageFrag";

    /**
     * Both frames load asynchronously. Until a frame arrives, updateFormFromUI skips mobility, and
     * until the language frame and the master list have arrived, it leaves the form's languages.
     */
    private JsonNode languageItemFrame, mobilityItemFrame; //Frame of a single language / Mobility item retrieved from the backend, used for initializing new language items and Mobility rating

    /**
     * TreeMap orders keys as strings. This order sets button order and which buttons get the
     * rounded ends, so "10" sorts before "2".
     */
    private SortedMap<String, String>  mobilityRatingMap = new TreeMap<>();     //Local abbrev - long desc lookup table
    private SortedMap<String, String>  langRatingMap = new TreeMap<>();         //Local abbrev - long desc lookup table
    private Map<String, Button> keyButtonMap = new HashMap<>();                 //Keep (abbrev.) key - button  local map for each rating button panel, used to highlight matching button
    /**
     * Entry i belongs to language item i, because addLanguageItem appends one map for each call,
     * in order.
     */
    private List<Map<String, Button>> langKeyButtonList = new ArrayList<>();    //List of Key-Button maps, one for each language in the langauge panel

    /**
     * Holds at most one entry, at index 0.
     */
    private List<String> selectedMobilityRating = new ArrayList<>();    //Local list of selected Mobility values, used for transferring to EPM
    /**
     * Parallel to selectedLanguages: index i of both lists describes language item i. A newly
     * added item holds "" in both until the user picks.
     */
    private List<String> selectedLanguageRating = new ArrayList<>();    //Local list of selected language ratings, used for transferring to EPM
    private List<String> selectedLanguages = new ArrayList<>();

    private List<View> languageViews = new ArrayList<>(); //View references, used to set held strings on exit of edit mode
    private String[] languageArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pageEditable = true;
        setEnableHomeButton(true);

        //If templates not available, get them now
        if (languageItemFrame == null) {
            // Fetched only when null, so a view recreated on the same fragment instance reuses the
            // frames it already has.
            getLanguageFrame();
        }

        if (mobilityItemFrame == null) {
            getMobilityFrame();
        }

        // The map must be filled before the mobility buttons are built from its entries. Repeated
        // calls put the same keys again and overwrite them, adding no duplicates.
        initMobilityRating();   //set up local hashmap for Likert scores
        View view = inflater.inflate(R.layout.fragment_mobility_language, container, false);

        LinearLayout mobilityButtonPanel = (LinearLayout) view.findViewById(R.id.mobility_buttons_panel);
        // List index 0 with an empty list: the first click appends instead of calling set.
        createButtonsAtPanel(mobilityButtonPanel, mobilityRatingMap, keyButtonMap, selectedMobilityRating, 0);  //Panel, rating scheme map, key-button map, storage list, index of storage list
        TextView mobilityLegend = (TextView) view.findViewById(R.id.mobility_legend);
        createLegendText(mobilityLegend, mobilityRatingMap);

        // Filled before the request, because addLanguageItem builds each item's buttons from this
        // map inside the callback.
        initLangRating();
        LinearLayout langButtonPanel = (LinearLayout) view.findViewById(R.id.language_panel);
        // A view created again on this instance fills the language lists anew from the form.
        selectedLanguages.clear();
        selectedLanguageRating.clear();
        languageViews.clear();
        langKeyButtonList.clear();
        languageArray = null;

        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, "processing");

        //Get master language list to populate spinner, then get the individual EPM languages spoken to populate the language panel with the languages spoken already
        BackendService.getLanguages(new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                // The user may have left the screen before the answer came.
                if (getView() == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody (call, response, getActivity());
                }
                else { // success
                    // languageArray must exist before any addLanguageItem call, since each spinner
                    // is built from it.
                    JsonNode languageListMaster = (ArrayNode) response.body().path("data");
                    languageArray = new String[languageListMaster.size()];

                    for (int i = 0; i < languageListMaster.size(); i++) {
                        languageArray[i] = languageListMaster.get(i).asText();
                    }

                    /*
                    Master language list retrieved, now populate panel with the spoken languages from the EPM
                     */
                    //Language Panel
                    Iterator<Map.Entry<String, JsonNode>> languages = getActiveForm().path("language").fields();

                    // Each pass adds entry i to selectedLanguages, languageViews and
                    // langKeyButtonList (inside addLanguageItem) and to selectedLanguageRating,
                    // keeping the lists aligned.
                    for (int i = 0; languages.hasNext(); i++) {
                        Map.Entry<String, JsonNode> language = languages.next();
                        selectedLanguages.add(language.getKey());
                        View panelItem = addLanguageItem(langButtonPanel, i);
                        languageViews.add(panelItem);

                        /*
                          Check if language string is in master language list (dropdown), and set current as selected if so
                             */
                        Spinner languageSpinner = (Spinner) panelItem.findViewById(R.id.select_language);
                        TextView languageSelectedText = (TextView) panelItem.findViewById(R.id.select_language_text);
                        // A key not found in the master list leaves the spinner on its first
                        // entry. setEditability then copies that entry's text into the label.
                        for (int j = 0; j < languageArray.length; j++) {
                            if (language.getKey().equals(languageArray[j])) {
                                languageSpinner.setSelection(j);
                                languageSelectedText.setText(language.getKey());
                                break;
                            }
                        }

                    /*
                        Get rating for this language and update locally stored ratings, then highlight corresponding button in corresponding panel
                      */
                        String selectedAbbrev = language.getValue().path("rating").asText();
                        selectedLanguageRating.add(selectedAbbrev);
                        // langKeyButtonList has entry i because addLanguageItem added it a few
                        // lines above.
                        highlightButtonInPanel(selectedAbbrev, langRatingMap, langKeyButtonList.get(i));
                    }

                    //Setup 'more language' button
                    Button addButton = (Button)view.findViewById(R.id.button_add_language);
                    addButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //Add structure to local saved ratings, create default Ratings value so that user button clicks change defined variables
                            if(isEditable()) {
                                // Both lists grow before addLanguageItem, so index size()-1 is
                                // valid when its spinner or buttons call set().
                                selectedLanguageRating.add("");
                                selectedLanguages.add("");
                                View panelItem = addLanguageItem(langButtonPanel, selectedLanguages.size() - 1);
                                languageViews.add(panelItem);
                            }
                        }
                    });

                    //Disable spinner if user cannot edit data
                    setEditability();
                }

            }
            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                String errorMsgOnFailure = getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG, getActivity(), errorMsgOnFailure, call, t);
            }
        });

        TextView languageLegend = (TextView) view.findViewById(R.id.language_legend);
        createLegendText(languageLegend, langRatingMap);

        //Get previous Mobility score and highlight corresponding button if previously set
        Iterator<String> mobility = getActiveForm().path("mobility").fieldNames();
        // The form keys mobility by rating, so the field name is the rating. Only the last name is
        // kept.
        String mobilityRating = null;
        while (mobility.hasNext()) {
            mobilityRating = mobility.next();
        }

        if (mobilityRating != null) {
            // The list never holds more than one entry, so index 0 is replaced rather than
            // appended.
            if (selectedMobilityRating.size() == 0) {
                selectedMobilityRating.add(mobilityRating);
            } else {
                selectedMobilityRating.set(0, mobilityRating);
            }
            highlightButtonInPanel(mobilityRating, mobilityRatingMap, keyButtonMap);
        }

        // Comment lists are keyed by form id and section name ("mobility", "language").
        setupFragmentActionButton(view, R.id.button_go_comments_mobility, CommentListFragment.newInstance(getActiveForm().path("id").asText(), "mobility", getActiveForm().path("id").asText()));
        setupFragmentActionButton(view, R.id.button_go_comments_lang, CommentListFragment.newInstance(getActiveForm().path("id").asText(), "language", getActiveForm().path("id").asText()));

        return view;
    }

    private void getLanguageFrame() {
        GeneralUtils.getEpmNewItem(getActivity(), "language", new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object result, boolean success) {
                languageItemFrame = (JsonNode) result;
            }
        });
    }

    private void getMobilityFrame() {
        GeneralUtils.getEpmNewItem(getActivity(), "mobility", new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object result, boolean success) {
                mobilityItemFrame = (JsonNode) result;
            }
        });
    }

    /**
     * index must equal this item's position in selectedLanguages and selectedLanguageRating.
     * languageArray must already be loaded.
     */
    private View addLanguageItem(ViewGroup panel, final int index) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.widget_language_item, panel, false);
        // Inflating without attaching picks up the panel's layout params before addView.
        panel.addView(view); //set global widget layout parameters
        Spinner langSpinner = setupSpinnerFromArray(view, R.id.select_language, languageArray);
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners also report their initial selection, so slot index gets the shown
                // language even without user input, unless it holds a stored language that the
                // master list lacks and the spinner shows its first entry instead.
                if (position > 0 || selectedLanguages.get(index).isEmpty() || Arrays.asList(languageArray).contains(selectedLanguages.get(index))) {
                    selectedLanguages.set(index, languageArray[position]);
                }

                for (String lang : selectedLanguages) {
                    Log.d(TAG, "Lang in list: " + lang);
                }
            };
            @Override
            public void onNothingSelected(AdapterView<?> parent) { };
        });
        // Only the appraisee or a manager may change the language.
        if (!(isAppraisee() || isManager())) {
            langSpinner.setEnabled(false);
        }

        ViewGroup buttonPanel = view.findViewById(R.id.langauge_buttons_panel);

        Map<String, Button> keyButtonMapLang = new HashMap<>();  //Clean button map for lang, separate to mobility one
        langKeyButtonList.add(keyButtonMapLang);

        createButtonsAtPanel(buttonPanel, langRatingMap, keyButtonMapLang, selectedLanguageRating, index);

        return view;
    }


    /**
     * Builds one equal-width button per rating key, in sorted key order. Each click records its
     * key at listIndex in selectedRatingList.
     */
    private void createButtonsAtPanel(ViewGroup buttonPanel, final SortedMap<String, String> keyLegendMap, final Map<String, Button> keyButtonMap, final List<String> selectedRatingList, final int listIndex) {  //TODO refactor rating assigned to variable ref from outside

        //Set highest ranked button and lowest ranked button to have rounded opposing corners
        int keyMapSize = keyLegendMap.size();
        int keyCounter = 0;
        for (final Map.Entry<String, String> ratingOption : keyLegendMap.entrySet()) {
            Button ratingButton = new Button(new ContextThemeWrapper(getActivity(), R.style.segmentButtons), null, 0 );
            // With a single key, that button gets only the left-rounded shape.
            if (keyCounter==0) {
                ratingButton.setBackgroundResource(R.drawable.shape_segment_buttons_left);
            } else if (keyCounter==(keyMapSize-1)) {
                ratingButton.setBackgroundResource(R.drawable.shape_segment_buttons_right);
            } else {
                ratingButton.setBackgroundResource(R.drawable.shape_segment_buttons_middle);
            }

            // Zero width with weight 1 shares the panel width equally among the buttons.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            ratingButton.setLayoutParams(params);
            ratingButton.setText(ratingOption.getKey());
            ratingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Set the level of panel in use to be highlighted and keep track of levels with recording of button push
                    if (isEditable() && (isAppraisee() || isManager())) {
                        Log.d(TAG, "Panel button " + ratingOption.getKey() + " pressed");
                        highlightButtonInPanel(ratingOption.getKey(), keyLegendMap, keyButtonMap);

                        // Only index 0 may be appended. Any other index must already exist or
                        // set() throws, which is why the add-language handler puts "" first.
                        if (listIndex==0 && selectedRatingList.size()==0) {
                            selectedRatingList.add(ratingOption.getKey());
                        } else {
                            selectedRatingList.set(listIndex, ratingOption.getKey());
                        }
                        for (String score : selectedRatingList) {
                            Log.d(TAG, "Value in list: " + score);
                        }

                    }

                }
           });
           keyButtonMap.put(ratingOption.getKey(), ratingButton);
           buttonPanel.addView(ratingButton);
           keyCounter++;
        }
    }

    /**
     * Keys "1" and "2" produce "1: desc\n2: desc". Text is appended, so the TextView should start
     * empty.
     */
    private void createLegendText(TextView legendText, SortedMap<String, String> keyLegendMap) {
        int keyMapSize = keyLegendMap.size();
        int keyCounter = 0;

        for (Map.Entry<String, String> ratingOption : keyLegendMap.entrySet()) {
            legendText.append(ratingOption.getKey() + ": " + ratingOption.getValue());
            if (keyCounter < keyMapSize -1) {   //A new line between items, BUT not after last item
                legendText.append("\n");
            }
            keyCounter++;
        }

    }


    /**
     * A rating with no button, such as "" on a new item, leaves every button in its plain style,
     * which shows no choice.
     */
    private void highlightButtonInPanel(String ratingOnButton, SortedMap<String, String> keyLegendMap, Map<String, Button> keyButtonMap) {
        Button selectedButton = keyButtonMap.get(ratingOnButton);

        if (selectedButton != null) {
            if (ratingOnButton.equals(keyLegendMap.firstKey())) {
                selectedButton.setBackgroundResource(R.drawable.shape_segment_buttons_left_pressed);
            } else if (ratingOnButton.equals(keyLegendMap.lastKey())) {
                selectedButton.setBackgroundResource(R.drawable.shape_segment_buttons_right_pressed);
            } else {
                selectedButton.setBackgroundResource(R.drawable.shape_segment_buttons_middle_pressed);
            }
            selectedButton.setTextColor(getResources().getColor(R.color.white));
        }

        //(De)-Highlight for rest of buttons
        for (Map.Entry<String, Button> button : keyButtonMap.entrySet()) {
            if (!(button.getKey().equals(ratingOnButton))) {
                if (button.getKey().equals(keyLegendMap.firstKey())) {
                    button.getValue().setBackgroundResource(R.drawable.shape_segment_buttons_left);
                } else if (button.getKey().equals(keyLegendMap.lastKey())) {
                    button.getValue().setBackgroundResource(R.drawable.shape_segment_buttons_right);
                } else {
                    button.getValue().setBackgroundResource(R.drawable.shape_segment_buttons_middle);
                }
                button.getValue().setTextColor(getResources().getColor(R.color.dark_gray));
            }
        }
    }

    /**
     * Maps each score to its long description, for the mobility buttons and legend.
     */
    private void initMobilityRating() {
        JsonNode mobilityScheme = getActiveForm().path("mobilityRatingScheme").path("listOfScores");
        for (JsonNode mobility : (ArrayNode)mobilityScheme) {
            mobilityRatingMap.put(mobility.path("score").asText(), mobility.path("longDescription").asText());
        }
    }

    private void initLangRating() {
        JsonNode langScheme = getActiveForm().path("languageRatingScheme").path("listOfScores");
        for (JsonNode langRating : (ArrayNode)langScheme) {
            langRatingMap.put(langRating.path("score").asText(), langRating.path("longDescription").asText());
        }
    }

    @Override
    void updateLabels() {

        getActivity().setTitle(getMsg("epm.mobLang.tab.title"));
        ((TextView)getView().findViewById(R.id.label_mobility)).setText(getMsg("epm.mobLang.tab.mobility"));
        ((TextView)getView().findViewById(R.id.label_language)).setText(getMsg("epm.mobLang.tab.language"));
        ((Button)getView().findViewById(R.id.button_go_comments_mobility)).setText(getMsg("epm2.button.viewAddComments"));
        ((Button)getView().findViewById(R.id.button_go_comments_lang)).setText(getMsg("epm2.button.viewAddComments"));
        ((Button)getView().findViewById(R.id.button_add_language)).setText(getMsg("epm.mobLang.tab.button.moreLanguage"));

    }

    @Override
    void refreshData() {

    }

    @Override
    protected void updateFormFromUI() {

        //Extract mobility from local list and assign to EPM
        if (mobilityItemFrame != null) {
            // Deep copy keeps the frame untouched as the template for later saves.
            ObjectNode mobility = mobilityItemFrame.deepCopy();
            if (selectedMobilityRating.size() > 0) {
                mobility.put("rating", selectedMobilityRating.get(0));
                mobility.set("ratingScheme", getActiveForm().path("mobilityRatingScheme"));
                ((ObjectNode) getActiveForm().path("mobility")).removeAll();      //TODO check 'deepCopy';

                ((ObjectNode) getActiveForm().path("mobility")).set(selectedMobilityRating.get(0), mobility);
            }
        }

        //Apply local shadow copy of language represented in UI to main EPM language item
        // Until the frame and the master list arrive, the panel holds none of the form's
        // languages, so they stay as they are.
        if (languageItemFrame == null || languageArray == null) {
            return;
        }
        ((ObjectNode) getActiveForm().path("language")).removeAll();     //TODO check 'deepCopy'

        int numOfLanguages = selectedLanguageRating.size();
        for (int i = 0; i < numOfLanguages; i++) {
            if (languageItemFrame != null) {
                ObjectNode languageItem = languageItemFrame.deepCopy();
                languageItem.put("rating", selectedLanguageRating.get(i));
                languageItem.set("ratingScheme", getActiveForm().path("languageRatingScheme"));
                ((ObjectNode) getActiveForm().path("language")).set(selectedLanguages.get(i), languageItem);
            }
        }
    }

    @Override
    protected void setEditability() {
        // The appraisee or first appraiser sees spinners and the add button. Everyone else sees
        // read-only text. The text is copied from the spinner in both branches so the two views
        // stay in sync.
        if (isFieldEditable(EpmRole.appraisee, EpmRole.appraiser_first)) {
            getView().findViewById(R.id.button_add_language).setVisibility(View.VISIBLE);

            for (View v : languageViews) {
                Spinner s = v.findViewById(R.id.select_language);
                String selText = (String)s.getSelectedItem();
                TextView t = v.findViewById(R.id.select_language_text);
                t.setText(selText);

                t = v.findViewById(R.id.select_language_text);
                t.setVisibility(View.GONE);
                s = v.findViewById(R.id.select_language);
                s.setVisibility(View.VISIBLE);
            }
        } else {
            getView().findViewById(R.id.button_add_language).setVisibility(View.GONE);

            for (View v : languageViews) {
                Spinner s = v.findViewById(R.id.select_language);
                String selText = (String)s.getSelectedItem();
                TextView t = v.findViewById(R.id.select_language_text);
                t.setText(selText);

                t = v.findViewById(R.id.select_language_text);
                t.setVisibility(View.VISIBLE);
                s = v.findViewById(R.id.select_language);
                s.setVisibility(View.GONE);
            }
        }
    }

}
