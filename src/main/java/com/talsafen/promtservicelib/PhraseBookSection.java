/*
 * Represents one node of a phrase-book tree stored in the database held by PhraseBook. Each
 * section is built from a SECTION row with its name, description and an optional image blob. Child
 * sections and phrases are queried on first access through the count and indexed getters, and the
 * result is then cached. The parent is either passed in when loadSubSections builds a child, or
 * looked up by id through the owning PhraseBook when first asked for. Only the first
 * name/description pair passed to a constructor is stored.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class PhraseBookSection {

	/**
	 * A parent_id of -1 means no parent id is known, and getParent then skips the lookup; the
	 * second constructor keeps -1 when its parent is null.
	 */
	private int parent_id = -1,id;
	/**
	 * Null means not loaded yet or the last load failed; each getter retries the load while the
	 * list is null.
	 */
	private ArrayList<PhraseBookSection> arrSubSections;
	private ArrayList<PhraseBookItem> arrItems;
	private PhraseBook.Lang lang;
	private PhraseBook phraseBook;
	private Bitmap image;

	private PhraseBookSection parentSection;

	private String name;
	private String description;

	protected PhraseBookSection(int parent_id, int id, String name, String description, String name2, String description2, PhraseBook phraseBook, PhraseBook.Lang lang, byte[] blob)  {


		this.parent_id = parent_id;
		this.id = id;
		this.lang = lang;
		this.name = name;
		this.description = description;

		this.phraseBook = phraseBook;
		// The image is decoded once, here; a null blob leaves it null, and children built by
		// loadSubSections always get a null blob.
		if(blob!=null) image = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));

	}

	/**
	 * Used by loadSubSections so that a child holds a direct reference to its parent and getParent
	 * needs no database lookup.
	 */
	protected PhraseBookSection(PhraseBookSection parent, int id, String name, String description, String name2, String description2, PhraseBook phraseBook, PhraseBook.Lang lang, byte[] blob) {
		this.parentSection = parent;
		if(parentSection!=null) parent_id = parentSection.id;
		this.id = id;
		this.lang = lang;
		this.name = name;
		this.description = description;
		this.phraseBook = phraseBook;
		if(blob!=null) image = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));

	}

	public int getId() {
		return id;
	}

	public PhraseBook.Lang getLang() {
		return lang;
	}

	public String getName() {

		return new String(this.name);

	}

	public String getDescription() {
		return new String(this.description);
	}

	public Bitmap getImage() {
		return image;
	}

	public int getSubSectionCount() {
		if(arrSubSections == null)
			loadSubSections();
		// After a failed load this returns 0, and the next call tries the load again.
		return arrSubSections!=null?arrSubSections.size():0;
	}


	public PhraseBookSection getSubSection(int position) {

		if(arrSubSections == null)
			loadSubSections();
		// The position is not checked here, so an index outside 0..size-1 throws
		// IndexOutOfBoundsException from ArrayList.
		return arrSubSections!=null?arrSubSections.get(position):null;

	}

	public int getItemCount() {
		if(arrItems==null)
			loadItems();
		return arrItems!=null?arrItems.size():0;
	}

	public PhraseBookItem getItem(int position) {
		if(arrItems==null)
			loadItems();
		return arrItems!=null?arrItems.get(position):null;
	}


	public PhraseBookSection getParent() {

		// Resolved on the first call and cached in parentSection, so later calls make no
		// PhraseBook lookup.
		if(parentSection == null && parent_id != -1) {
			parentSection = phraseBook.getSection(parent_id);
		}

		return parentSection;


	}

	public boolean isTopLevel() {
		// Compares with 0, the value read from the row; a section whose parent_id is the default
		// -1 is not top level.
		return parent_id == 0;
	}



	private void loadSubSections() {

		Cursor c = null;
		try {

			c = phraseBook.database.rawQuery("SELECT * from SECTION where parent_id = ?", new String[]{String.valueOf(id)});

			c.moveToFirst();

			// The list is created only after the query has succeeded; an exception resets it to
			// null so the next getter retries, while an empty result stays cached as an empty
			// list.
			arrSubSections = new ArrayList<PhraseBookSection>();


			while(!c.isAfterLast()) {

				// Children take their name and description from the _RU columns; the _EN values go
				// to the ignored second pair.
				PhraseBookSection s = new PhraseBookSection(this, c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("section_name_RU")), c.getString(c.getColumnIndex("section_description_RU")), c.getString(c.getColumnIndex("section_name_EN"))
						, c.getString(c.getColumnIndex("section_description_EN")), phraseBook, lang, null);
				arrSubSections.add(s);
				c.moveToNext();

			}

			c.close();

		}
		catch(Exception e) {
			e.printStackTrace();
			arrSubSections = null;
			if(c != null) c.close();
		}
	}

	private void loadItems() {


		Cursor c = null;

		try {

			// When the database is closed, arrItems stays null, so getItemCount returns 0, getItem
			// returns null, and the next call tries again.
			if(phraseBook.database.isOpen()) {

				c = phraseBook.database.rawQuery("SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR from PHRASE, SECTION_OF_PHRASE where SECTION_OF_PHRASE.phrase_id = PHRASE._id AND SECTION_OF_PHRASE.section_id = ? ORDER BY PHRASE.sort;", new String[]{String.valueOf(id)});

				arrItems = new ArrayList<PhraseBookItem>();

				c.moveToFirst();

				while(!c.isAfterLast()) {
					// Columns are read by position, so the order of the SELECT list must match the
					// PhraseBookItem constructor arguments.
					PhraseBookItem item = new PhraseBookItem(c.getInt(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),lang);
					arrItems.add(item);
					c.moveToNext();
				}

				c.close();

			}

		}
		catch(Exception e) {
			e.printStackTrace();
			arrItems = null;
			if(c != null) c.close();
		}

	}

}
