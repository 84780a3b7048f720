/*
 * Shows a read-only page of animal details passed in as string extras of the launching Intent.
 * RefreshUI looks up a header view and a value view for each field, bolds the headers, and then
 * hands each pair with its extra to SetText. SetText shows the pair with the value, hides both
 * views, or leaves them alone. The extra keys used here, such as "condition score" and "custom
 * life data", must match the keys the starting code puts on the Intent; otherwise those fields
 * keep the state the layout gave them.
 */
package velvonor.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class act_animal_info extends BaseActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content is set first, so the views that RefreshUI looks up are in place when it
        // runs.
        setContentView(R.layout.layout_animal_info);

		super.onCreate(savedInstanceState);

		// Runs once per creation. The page reads only the Intent and has no other data source.
		RefreshUI();
	}

	/**
	 * Each field has two views, a header label and a value, and both are found by id in the
	 * current layout. Every id used here must exist in that layout. Otherwise findViewById returns
	 * null, and the later setTypeface or SetText call fails on it.
	 */
	private void RefreshUI()
	{
		// Get views

        TextView animalHeaderEID = (TextView) findViewById(R.id.info_animal_header_eid);
        TextView animalEID = (TextView) findViewById(R.id.info_animal_eid);

        TextView animalHeaderTag = (TextView) findViewById(R.id.info_animal_header_tag);
        TextView animalTag = (TextView) findViewById(R.id.info_animal_tag);

        TextView animalHeaderGroup = (TextView) findViewById(R.id.info_animal_header_group);
        TextView animalGroup = (TextView) findViewById(R.id.info_animal_group);

        TextView animalHeaderSex = (TextView) findViewById(R.id.info_animal_header_sex);
        TextView animalSex = (TextView) findViewById(R.id.info_animal_sex);

		TextView animalHeaderDob = (TextView) findViewById(R.id.info_animal_header_dob);
		TextView animalDob = (TextView) findViewById(R.id.info_animal_dob);

        TextView animalHeaderBreed = (TextView) findViewById(R.id.info_animal_header_breed);
        TextView animalBreed = (TextView) findViewById(R.id.info_animal_breed);

		TextView animalHeaderColour = (TextView) findViewById(R.id.info_animal_header_colour);
		TextView animalColour = (TextView) findViewById(R.id.info_animal_colour);

		TextView animalHeaderSire = (TextView) findViewById(R.id.info_animal_header_sire);
		TextView animalSire = (TextView) findViewById(R.id.info_animal_sire);

		TextView animalHeaderDam = (TextView) findViewById(R.id.info_animal_header_dam);
		TextView animalDam = (TextView) findViewById(R.id.info_animal_dam);

        TextView animalHeaderFarm = (TextView) findViewById(R.id.info_animal_header_farm);
        TextView animalFarm = (TextView) findViewById(R.id.info_animal_farm);

		TextView animalHeaderProperty = (TextView) findViewById(R.id.info_animal_header_property);
		TextView animalProperty = (TextView) findViewById(R.id.info_animal_property);

		TextView animalHeaderArea = (TextView) findViewById(R.id.info_animal_header_area);
		TextView animalArea = (TextView) findViewById(R.id.info_animal_area);

		TextView animalHeaderWeight = (TextView) findViewById(R.id.info_animal_header_weight);
		TextView animalWeight = (TextView) findViewById(R.id.info_animal_weight);

		TextView animalHeaderCondition = (TextView) findViewById(R.id.info_animal_header_condition);
		TextView animalCondition = (TextView) findViewById(R.id.info_animal_condition);

		TextView animalHeaderDraft = (TextView) findViewById(R.id.info_animal_header_draft);
		TextView animalDraft = (TextView) findViewById(R.id.info_animal_draft);

		TextView animalHeaderNote = (TextView) findViewById(R.id.info_animal_header_note);
		TextView animalNote = (TextView) findViewById(R.id.info_animal_note);

		TextView animalHeaderHealth = (TextView) findViewById(R.id.info_animal_header_health);
		TextView animalHealth = (TextView) findViewById(R.id.info_animal_health);

		TextView animalHeaderTraits = (TextView) findViewById(R.id.info_animal_header_traits);
		TextView animalTraits = (TextView) findViewById(R.id.info_animal_traits);

		TextView animalHeaderLifeData = (TextView) findViewById(R.id.info_animal_header_life_data);
		TextView animalLifeData = (TextView) findViewById(R.id.info_animal_life_data);

		TextView animalHeaderOriginalPicture = (TextView) findViewById(R.id.info_animal_header_orig_pic);
		TextView animalOriginalPicture = (TextView) findViewById(R.id.info_animal_orig_pic);

		TextView animalHeaderOriginalTag = (TextView) findViewById(R.id.info_animal_header_orig_tag);
		TextView animalOriginalTag = (TextView) findViewById(R.id.info_animal_orig_tag);

		TextView animalHeaderDonorDam = (TextView) findViewById(R.id.info_animal_header_donor_dam);
		TextView animalDonorDam = (TextView) findViewById(R.id.info_animal_donor_dam);

		TextView animalHeaderActivities = (TextView) findViewById(R.id.info_animal_header_activities);
		TextView animalActivities = (TextView) findViewById(R.id.info_animal_activities);

		// Make headers bold
        animalHeaderEID.setTypeface(null, Typeface.BOLD);
        animalHeaderTag.setTypeface(null, Typeface.BOLD);
        animalHeaderGroup.setTypeface(null, Typeface.BOLD);
        animalHeaderSex.setTypeface(null, Typeface.BOLD);
		animalHeaderDob.setTypeface(null, Typeface.BOLD);
        animalHeaderBreed.setTypeface(null, Typeface.BOLD);
		animalHeaderColour.setTypeface(null, Typeface.BOLD);
		animalHeaderSire.setTypeface(null, Typeface.BOLD);
		animalHeaderDam.setTypeface(null, Typeface.BOLD);
        animalHeaderFarm.setTypeface(null, Typeface.BOLD);
		animalHeaderProperty.setTypeface(null, Typeface.BOLD);
		animalHeaderArea.setTypeface(null, Typeface.BOLD);
        animalHeaderWeight.setTypeface(null, Typeface.BOLD);
		animalHeaderCondition.setTypeface(null, Typeface.BOLD);
		animalHeaderDraft.setTypeface(null, Typeface.BOLD);
		animalHeaderNote.setTypeface(null, Typeface.BOLD);
		animalHeaderHealth.setTypeface(null, Typeface.BOLD);
		animalHeaderTraits.setTypeface(null, Typeface.BOLD);
		animalHeaderLifeData.setTypeface(null, Typeface.BOLD);

		// The last four fields are a separate group, but they are styled and filled exactly like
		// the others.
		animalHeaderOriginalPicture.setTypeface(null, Typeface.BOLD);
		animalHeaderOriginalTag.setTypeface(null, Typeface.BOLD);
		animalHeaderDonorDam.setTypeface(null, Typeface.BOLD);
		animalHeaderActivities.setTypeface(null, Typeface.BOLD);

		// getStringExtra returns null when the key is absent. SetText then leaves the pair exactly
		// as the layout set it.
		SetText(animalHeaderEID, animalEID, getIntent().getStringExtra("eid"));
		SetText(animalHeaderTag, animalTag, getIntent().getStringExtra("tag"));
		SetText(animalHeaderGroup, animalGroup, getIntent().getStringExtra("group"));
		SetText(animalHeaderSex, animalSex, getIntent().getStringExtra("sex"));
		SetText(animalHeaderDob, animalDob, getIntent().getStringExtra("dob"));
		SetText(animalHeaderBreed, animalBreed, getIntent().getStringExtra("breed"));
		SetText(animalHeaderColour, animalColour, getIntent().getStringExtra("colour"));
		SetText(animalHeaderSire, animalSire, getIntent().getStringExtra("sire"));
		SetText(animalHeaderDam, animalDam, getIntent().getStringExtra("dam"));
		SetText(animalHeaderFarm, animalFarm, getIntent().getStringExtra("farm"));
		SetText(animalHeaderProperty, animalProperty, getIntent().getStringExtra("property"));
		SetText(animalHeaderArea, animalArea, getIntent().getStringExtra("area"));
		SetText(animalHeaderWeight, animalWeight, getIntent().getStringExtra("weight"));
		// The key contains a space, so the sender must use "condition score" exactly.
		SetText(animalHeaderCondition, animalCondition, getIntent().getStringExtra("condition score"));
		SetText(animalHeaderDraft, animalDraft, getIntent().getStringExtra("draft"));
		SetText(animalHeaderNote, animalNote, getIntent().getStringExtra("notes"));
		SetText(animalHeaderHealth, animalHealth, getIntent().getStringExtra("health"));
		// Life data is filled before traits here, but the order on screen comes from the layout,
		// not from the order of these calls.
		SetText(animalHeaderLifeData, animalLifeData, getIntent().getStringExtra("custom life data"));
		SetText(animalHeaderTraits, animalTraits, getIntent().getStringExtra("traits"));

		// The same rule holds for this group: an absent key leaves the pair untouched, and a blank
		// value hides it.
		SetText(animalHeaderOriginalPicture, animalOriginalPicture, getIntent().getStringExtra("original pic"));
		SetText(animalHeaderOriginalTag, animalOriginalTag, getIntent().getStringExtra("original tag"));
		SetText(animalHeaderDonorDam, animalDonorDam, getIntent().getStringExtra("donor dam"));
		SetText(animalHeaderActivities, animalActivities, getIntent().getStringExtra("activities"));
	}

	/**
	 * Shows or hides one header/value pair according to strValue. Null returns at once without
	 * touching visibility. A value that is empty or only whitespace hides both views. Any other
	 * value shows both views and sets the text.
	 */
	private void SetText(TextView tvHeader, TextView tvValue, String strValue)
	{
		if (strValue == null)
			return;

		// The trim is used only for the test. The text shown keeps its leading and trailing
		// spaces, so "  12 kg " is displayed as given.
		if (strValue.trim().compareTo("") != 0)
		{
			tvHeader.setVisibility(View.VISIBLE);

			tvValue.setVisibility(View.VISIBLE);

			tvValue.setText(strValue);
		}
		else
		{
			// Hiding does not clear the previous text in tvValue; the old text remains set on the
			// hidden view.
			tvHeader.setVisibility(View.GONE);

			tvValue.setVisibility(View.GONE);
		}
	}
}
