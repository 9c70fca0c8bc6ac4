/*
 * Loads a character map and a language table from UTF-8 resources. For the chosen language it
 * fills a 454-entry string table and sets the game's font roles. It also draws soft keys and the
 * bottom bar, and keeps the chosen language index in a one-record RMS store. loadAll must run
 * before setLanguage, because setLanguage takes its file name from the languages array that
 * parseLangTable builds. Both loaders assert that their array is still null, so reset must clear
 * strings, entries and the char map before a second loadAll.
 */
package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

final class GameText
{

public GameText(GameCanvas game)
{
    this.game = game;
    langIndex = 0;
    glyphCount = 0;
    glyphMap = null;
    languageCount = 0;
    languages = null;
}

private String currentFileName()
{
    return languages[langIndex].fileName;
}

final void loadAll()
    throws Exception
{
    loadCharMap("all_fonts_charmap.utf8");
    parseLangTable("langs.utf8");
}

private void loadCharMap(String path) throws Exception{
	
    if(glyphMap != null) GameCanvas.assertTrue(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 43, game);
    // The first pass copies nothing and only returns the line length, which counts an ending
    // newline if there is one. The second pass fills glyphMap with raw char codes and leaves zeros
    // where a '\r' or the newline sat.
    int glyphTotal = readFirstLine(path, null,null, 0);
    if(glyphTotal > 0){
        glyphMap = new int[glyphTotal];
        glyphCount = glyphTotal;
       readFirstLine(path, glyphMap,null, glyphCount);
    }
}

// Reads the first line of a UTF-8 resource; copies up to 'maxChars' chars into spt (raw) and spte (mapped) and returns the line length
private int readFirstLine(String path, int[] spt,char[] spte,int maxChars)
    throws Exception
{
    int l = 0;
    DataInputStream s = null;
    try
    {
        // available() is taken as the whole resource size, so the single readFully below must
        // receive every byte.
        s = new DataInputStream(game.getClass().getResourceAsStream("/" + path));
        int size = s.available();
	    byte[] bbff = new byte[size];
		byte[] bbff_p = new byte[size+2];//UTF-8头，格式稍微魔改

		s.readFully(bbff);
		
		// The two-byte big-endian length prefix lets DataInputStream.readUTF read the raw bytes as
		// one modified-UTF-8 string; the prefix holds only the low 16 bits of the length.
		bbff_p[0] = (byte) (bbff.length >> 8 & 255);
		bbff_p[1] = (byte) (bbff.length >> 0 & 255);
		
        for(int hhax=0;hhax < bbff.length;hhax++) {
			bbff_p[2+hhax] = bbff[hhax];
		}
		ByteArrayInputStream fm = new ByteArrayInputStream(bbff_p);
		s.close();
		s = null;

            s = new DataInputStream(fm);
		String shrinkText = "";
		// If decoding fails, shrinkText stays empty and charAt(0) below throws. The outer catch
		// swallows that and l stays 0, so the final assertion receives false.
		try {
			shrinkText = DataInputStream.readUTF(s);
			System.out.println("\tUTF-8 LOADED: " + shrinkText);
		}catch(Exception e){}
        boolean flag = false;
        int i = 0;
        do
        {
            if(flag)
                break;
            char c;
            // Characters at index maxChars or beyond are counted but not copied. '\r' and '\n' are
            // never copied yet still take an index, so they leave a gap in the arrays.
            if((c = shrinkText.charAt(i)) != '\n' && c != '\r' && i < maxChars)
            {
                if(spt != null)
                    spt[i] = c;
                if(spte != null)
                    spte[i] = (char) game.mapChar(c);
            }
            // The left operand always increments i, and a newline ends the scan after being
            // counted: for "ab\ncd" the loop copies a and b and returns 3.
            if((i++ + 1) != 0 && c == '\n')
                flag = true;
            if(i >= shrinkText.length())
                flag = true;
        } while(true);
        l = i;
    }
    catch(Exception _ex)
    {
    }
    finally
    {
		if(s != null)
            s.close();
    }
    GameCanvas.assertTrue(l > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 350, game);
    return l;
}

private void clearCharMap()
{
    glyphMap = null;
    glyphCount = 0;
}

private void parseLangTable(String path)
    throws Exception
{
	if(languages != null)
        GameCanvas.assertTrue(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 386, game);
    languageCount = 0;
		// xy includes a trailing newline when one is present. spt gets one extra slot so the
		// end-of-line test at index xy stays inside the array.
		int xy = readFirstLine(path, null,null, 0);
		char[] spt = new char[xy+1];
		spt [spt.length-1] = '\0';//null terminator
		readFirstLine(path, null,spt, xy);
		
		int cc= 0;
		int c2= 0;
		int fieldCount = 0;
	// Fields are counted as commas plus the end position, then halved into pairs: "A,a,B,b" has
	// three commas plus the end, which gives four fields and two languages.
	for(int i=0;i<xy+1;i++){
		if( (spt[i] == ',') || (i == xy) )
            languageCount++;
    }//count
	languageCount/=2;
	GameCanvas.assertTrue(languageCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 420, game);
	languages = new LangEntry[languageCount];
	
	for(int coldx=0;coldx<languageCount;coldx++){
		languages[coldx]=null;
	}
	String langCode= null;
	String langName = null;
	int filled = 0;
	// comma-separated pairs; the second value of each pair names the text file
	while((c2<xy+1) ){
		// Each field runs from cc up to the comma or end at c2. Odd-numbered fields become
		// langName and even ones langCode, so an entry is stored once both halves of a pair are
		// read.
		if( (spt[c2] == ',') || (c2 == xy) ){
			fieldCount++;
			StringBuffer r = new StringBuffer();
			System.out.println("String access "+cc+" to "+(c2-cc)+". "+spt.length);
			r.append(spt,cc,c2-cc);
			if((fieldCount%2) == 1)
                langName = r.toString();
            else
                langCode = r.toString();
			cc = c2 + 1;
			
			String fileName; 
			// trim also removes the '\0' left in the last code where a newline or '\r' was
			// skipped, so the code "de" followed by a newline still gives "text_DE.txt".
			if((fieldCount%2) == 0 && (fileName = buildFileName(langCode)) != null)
                languages[filled++] = new LangEntry(fileName, langCode, langName);
		}
		c2++;
	}
    GameCanvas.assertTrue(filled <= languageCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 500, game);
	// A trailing unpaired field only sets langName and yields no entry; languageCount is cut to
	// the entries actually made.
	languageCount = filled;
    return;
}

private static String buildFileName(String lang)
{
    return "text_" + lang.trim().toUpperCase() + ".txt";
}

private void releaseEntries()
{
    // This relies on languageCount matching the filled slots, which holds after parseLangTable
    // sets it to filled.
    for(int i = 0; i < languageCount; i++)
    {
        languages[i].clearName();
        languages[i] = null;
    }
    languages = null;
}

/**
 * topic must be 0 to 4. Slot 0 depends on online.disabled.
 */
public final int getHelpTextId(int topic)
{
    int dropNum = !game.online.disabled ? 452 : 40;
    int fontIds[] = {
        dropNum, 41, 43, 44, 385
    };
    // Returns a string-table index. A topic outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    return fontIds[topic];
}

/**
 * Entries 0, 1, 2 and 7 draw sprites. Any other value indexes strings, so setLanguage must have
 * run first. side 1 anchors at the right edge.
 */
public final void drawSoftKey(int softKey,int side)
{
    // Entries 1 and 2 are hidden while a popup is open.
    if(game.popups != null && game.popups.hasActive() && (softKey == 1 || softKey == 2))
        return;
    // Sprite keys sit 3 px from the left edge or 17 px from the right edge, 14 px above the
    // bottom. Text keys use the same bottom offset, and on the right they anchor at 3 px from the
    // edge.
    int xPos = 0 + 3;
    int yPos = GameCanvas.screenHeight - 7 - 7;
    if(side == 1)
        xPos = (GameCanvas.screenWidth - 3 - (7 * 2));
    switch(softKey)
    {

    case 0:
        game.drawSprite(344, xPos, yPos);
        break;
    case 1:
        game.drawSprite(348, xPos, yPos);
        break;
    case 2:
        game.drawSprite(352, xPos, yPos);
        break;
	case 7:
        game.drawSprite(196, xPos, yPos);
        break;
    default:
        // Text placement tests side == 0, so any side other than 0 draws on the right, while
        // sprites move right only for side 1.
        if(side == 0)
            game.bodyFont.drawString(strings[softKey], 0, strings[softKey].length(), 0 + 3, GameCanvas.screenHeight - 14, 0);
        else
            game.bodyFont.drawString(strings[softKey], 0, strings[softKey].length(), GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 14, 2);
        break;
    }
}

public final void drawBottomBar()
{
    // Phases 1 and 6 use sprite 424 and all others 420. Subtracting the sprite's height keeps it
    // flush with the bottom edge.
    if (game.phase != 1 && game.phase != 6){
	game.drawSprite(420, 0, GameCanvas.screenHeight
                       - game.spriteHeight(420));}
	else{
	game.drawSprite(424, 0, GameCanvas.screenHeight
                        - game.spriteHeight(424));}
}

public final void setLanguage(int language)
{
    langIndex = language;
    game.language = language;
	// Only wideFont and menuFont differ: language 0 uses titleFont and bodyFont, the other
	// languages bodyFont and largeFont.
	if (game.language == 0){
	    game.listFont = game.bodyFont;
	    game.arrowFont = game.largeFont;
	    game.hintFont = game.bodyFont;
	    game.wideFont = game.titleFont;
	    game.menuFont = game.bodyFont;
	}
	else {
	    game.listFont = game.bodyFont;
	    game.arrowFont = game.largeFont;
	    game.hintFont = game.bodyFont;
	    game.wideFont = game.bodyFont;
	    game.menuFont = game.largeFont;
	}
    // The 454-slot array is allocated once and refilled in place on later language changes.
    if(strings == null)
        strings = new String[454];
    try
    {
		// currentFileName indexes languages with langIndex, so an index outside the parsed table
		// throws inside this try and is swallowed. A count other than 454 goes to assertZero with
		// 0.
		if( game.loadStrings(strings, currentFileName(), 454) != 454 )
			GameCanvas.assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\gametext.hpp", 657, game);
    }
    catch(Exception _ex) { }
}

private void clearStrings()
{
    strings = null;
    // System.gc is only a request to collect the dropped table.
    System.gc();
}

public final void saveLanguage()
{
    RecordStore r = null;
    try
    {
        r = RecordStore.openRecordStore("currentLanguage2", true);
        byte bytes[] = new byte[1];
        // langIndex is stored as one signed byte, and loadSavedLanguage reads it back the same
        // way.
        bytes[0] = (byte)langIndex;
        // An existing single record is overwritten in place. Any other record count rebuilds the
        // store so that it holds exactly one record.
        if(r.getNumRecords() == 1)
        {
            byte record[] = r.getRecord(1);
            record[0] = bytes[0];
            r.setRecord(1, record, 0, 1);
        } else
        {
            r.closeRecordStore();
            RecordStore.deleteRecordStore("currentLanguage2");
            r = RecordStore.openRecordStore("currentLanguage2", true);
            r.addRecord(bytes, 0, bytes.length);
        }
        r.closeRecordStore();
    }
    catch(RecordStoreFullException _ex)
    {
        // r is still null if opening failed; the inner catch absorbs that.
        try { r.closeRecordStore(); } catch(Exception _ex2) { }
        game.storeFull = true;
    }
    catch(Exception _ex)
    {
        try { r.closeRecordStore(); } catch(Exception _ex2) { }
        // Any other failure deletes the store, so the next load falls back to language 0.
        deleteLanguageStore();
    }
}

/**
 * Returns true only when the stored signed byte lies within game.gameText.languageCount and has
 * been applied. Otherwise langIndex falls back to 0.
 */
public final boolean loadSavedLanguage()
{
    RecordStore r = null;
    try
    {
        // createIfNecessary is false, so a missing store throws and lands in the general catch.
        r = RecordStore.openRecordStore("currentLanguage2", false);
        if(r.getNumRecords() != 1)
        {
            r.closeRecordStore();
            langIndex = 0;
            return false;
        }
        byte record[] = r.getRecord(1);
        langIndex = record[0];
        r.closeRecordStore();
        if(langIndex > -1 && langIndex < game.gameText.languageCount)
        {
            // setLanguage loads the strings, so a true result also means the text table was
            // refilled for this index.
            setLanguage(langIndex);
            return true;
        }
        langIndex = 0;
        return false;
    }
    catch(InvalidRecordIDException _ex)
    {
        deleteLanguageStore();
        langIndex = 0;
        return false;
    }
    catch(Exception _ex)
    {
        deleteLanguageStore();
    }
    langIndex = 0;
    return false;
}

public final void reset()
{
    // Afterwards the null checks in loadCharMap and parseLangTable pass again.
    clearStrings();
    releaseEntries();
    clearCharMap();
}

private static void deleteLanguageStore()
{
    try
    {
    // Errors, for example from a store that does not exist, are ignored.
    RecordStore.deleteRecordStore("currentLanguage2");
    }
    catch(Exception _ex) { }
}

GameCanvas game;
/**
 * Index into languages for the active language; it is also the byte written by saveLanguage.
 */
int langIndex;
/**
 * Raw character codes from the first line of the char map, glyphCount entries long.
 */
int glyphMap[];
int glyphCount;
/**
 * String table of 454 entries, indexed by ids such as those from getHelpTextId.
 */
String strings[];
/**
 * Number of filled entries in languages.
 */
int languageCount;
LangEntry languages[];
public String errorText = null;
}
