package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FrameMenu{
	private static boolean showMessage;
	public static byte menuType;
	private static MenuList menuList;
	private static Item[] itemSlots;
	private static String titleText;
	private static byte tabIndex;
	private static byte rowIndex;
	private static byte columnIndex;
	private static byte pageCount;
	private static byte selectedIndex;
	private static byte scrollOffset;
	private static int scoreCache;
	private static String messageText;
	private static Vector allFiles;
	public static Vector cartItems;
	public static Vector equipItems;
	private static byte allFilesPages;
	private static byte allPageIndex;
	public static byte cursorIndex;
	public static byte epicLevel;
	private static byte detailView;
	private static String successMessage;
	private static String failMessage;
	private static final short[] itemPrices;
	public static int coinTotal;
	public static int extraOffset;
	private static int maxSlots;

	/**
	 * Draws the two-tab list screen: epicLevel picks cart items (0) or equip items (1), six rows
	 * per page, with a description of the entry under the cursor.
	 */
	private static void drawPage(Graphics g){
		paintShared(g,33);
		paintShared(g, 0);
		UiManager.drawCounter(g, 0, 5);
		ButtonArea.drawPanel(g,0,5);
		
		ButtonArea.drawScrollBar(g, 33, 13, allPageIndex, allFilesPages+1);
		
		UiManager.drawCounter(g, 33, epicLevel+14);
		UiManager.drawCounter(g, 33, cursorIndex+16);
		
		// six rows per page
		switch(epicLevel){
			case 0:
				for(int i=0;i<6;i++){
					if(allPageIndex*6+i<cartItems.size()){
						ItemInfo item=(ItemInfo)cartItems.elementAt((allPageIndex*6)+i);
						// Cart entries whose names start with "Sub" take up a row slot but draw
						// nothing; the equip list does the same for names starting with "Main".
						if(!item.name.startsWith("Sub")){
							short[] rect=UiManager.getRect(33, i+4);
							Rect r=new Rect(rect[0]-UiManager.vScrollY, rect[1]-UiManager.vScrollX, rect[2], rect[3]);
							if(i==cursorIndex){
								UiManager.drawScrollingText(g, item.name, r, 0, -1, true);
							}else{
								UiManager.drawScrollingText(g, item.name, r, 0, -1, false);
							}
						}
					}
				}
				
			break;
			case 1:
				for(int i=0;i<6;i++){
					if(allPageIndex*6+i<equipItems.size()){
						ItemInfo item=(ItemInfo)equipItems.elementAt((allPageIndex*6)+i);
						if(!item.name.startsWith("Main")){
							short[] rect=UiManager.getRect(33, i+4);
							Rect r=new Rect(rect[0]-UiManager.vScrollY, rect[1]-UiManager.vScrollX, rect[2], rect[3]);
							if(i==cursorIndex){
								UiManager.drawScrollingText(g, item.name, r, 0, -1, true);
							}else{
								UiManager.drawScrollingText(g, item.name, r, 0, -1, false);
							}
						}
					}
				}
			break;
			default:
			break;
		}
		
		// Only the list the current view draws is checked for emptiness before indexing; the
		// selected entry is cursorIndex plus six per page, e.g. page 2, cursor 3 gives index 15.
		if(epicLevel==0){
			if(cartItems.size()>0){
				UiManager.drawLabel(g, 
						((ItemInfo)cartItems.elementAt(cursorIndex+allPageIndex*6)).describe()
						, 33, 22, 20, 0x00ffffff, 0, -1);
			}
		}else if(equipItems.size()>0){
			UiManager.drawLabel(g, 
					((ItemInfo)equipItems.elementAt(cursorIndex+allPageIndex*6)).describe()
					, 33, 22, 20, 0x00ffffff, 0, -1);			
		}

		if(detailView==1){
			paintShared(g, 25);
			
			// This detail popup reads allFiles with eight entries per page (page shifted left by
			// three), not the six used by the lists above, so page 1 with cursor 2 reads index 10.
			ItemInfo item=(ItemInfo)allFiles.elementAt(cursorIndex+(allPageIndex<<3));
			
			UiManager.drawLabel(g, item.name, 25, 3, 17, 0x00ffffff, 0, -1);
			UiManager.drawLabel(g, item.describe(), 25, 4, 20, 0x00ffffff, 0, 0);
		}
	}
	
	/**
	 * Handles exchange input; a dismissed message consumes the frame first, so no other key acts
	 * while a message is open.
	 */
	private static void handleInput(){
		if(checkDismiss()){
			return;
		}
		if(KeyInput.isKeyPressed(131072)){
			KeyInput.reset();
			reset2();
			// State 19 is never restored directly; leaving from it goes to state 4 instead.
			if(CGame.nextState==19){
				CGame.setState((byte)4);
			}else{
				CGame.setState(CGame.nextState);
			}
		}
		// Up moves the cursor within the visible window and scrolls the window by one only once
		// the cursor is at the top, clamping the window at 0.
		if(KeyInput.isKeyPressed(1)){
			if(coinTotal<=0){
				extraOffset--;
				if(extraOffset<0){
					extraOffset=0;
				}
			}else{
				coinTotal--;
			}
		}else if(KeyInput.isKeyPressed(2)){
			// Down scrolls only once the cursor sits on the last visible row, clamping so that
			// extraOffset plus maxSlots never passes the price table length.
			if(coinTotal>=(maxSlots-1)){
				extraOffset++;
				if((extraOffset+maxSlots)>itemPrices.length){
					extraOffset=itemPrices.length-maxSlots;
				}
			}else{
				coinTotal++;
			}
		}else if(KeyInput.isKeyPressed(327680)){
			// scoreCache holds the key of the highlighted item as last set by drawStats, so it
			// must have been drawn at least once before confirming.
			Item item=(Item)CGame.profile.itemMap.get(scoreCache+"");
			if(item==null){
				showMessage=true;
				messageText=failMessage;
			}else if(item.properties[2]>=10){
				// each exchange costs ten of the selected item
				item.properties[2]-=10;
				// The reward is the price entry at the absolute position, window offset plus
				// cursor.
				CGame.profile.collectItem(itemPrices[extraOffset+coinTotal]);
				// An item left with zero or less of its count is removed from the map so it no
				// longer appears as owned.
				if(item.properties[2]<=0){
					CGame.profile.itemMap.remove(scoreCache+"");
				}
				showMessage=true;
				messageText=successMessage;
			}else{
				showMessage=true;
				messageText=failMessage;
			}
		}
	}

	/**
	 * Draws eight rows from itemSlots and itemPrices starting at extraOffset, so both arrays need
	 * at least extraOffset plus eight entries.
	 */
	private static void drawStats(Graphics g){
		paintShared(g, 17);
		ButtonArea.drawScrollBar(g, 17, 48, coinTotal+extraOffset, itemPrices.length+2);
		
		UiManager.drawCounter(g,17,6+coinTotal);
		
		UiManager.drawAt(g, 17, 40+coinTotal);
		
		StringBuffer buffer=new StringBuffer();
		for(int i=0;i<=7;i++){
			buffer.delete(0, buffer.length());
			buffer.append(itemSlots[extraOffset+i].getName());
			buffer.append("x10");
			ButtonArea.drawValue(g, 17, i+14, itemSlots[extraOffset+i].getQuality());
			short[] rect=UiManager.getRect(17, i+22);
			TextRenderer.drawText(g, buffer.toString(), rect[0]+(rect[2]>>1)-UiManager.vScrollY, rect[1]+(rect[3])-UiManager.vScrollX,33,0xffffff);
			
			buffer.delete(0, buffer.length());
			buffer.append(itemPrices[extraOffset+i]);
			short[] rect1=UiManager.getRect(17, i+30);
			TextRenderer.drawText(g, buffer.toString(), rect1[0]+(rect1[2]>>1)-UiManager.vScrollY, rect1[1]+(rect1[3])-UiManager.vScrollX,33,0xffffff);
		}
		
		// The count shown is looked up with the key from the previous frame, before scoreCache is
		// refreshed below, so it lags one frame after the cursor moves.
		buffer.delete(0, buffer.length());
		buffer.append(scoreCache);
		
		scoreCache=itemSlots[coinTotal+extraOffset].getKey();
		
		Item item=(Item)CGame.profile.itemMap.get(buffer.toString());
		
		short c=(item!=null) ? item.properties[2] : 0; 
		
		short[] coin=UiManager.getRect(17, 38);
		buffer.delete(0, buffer.length());
		buffer.append(c);
		TextRenderer.drawText(g, buffer.toString(), coin[0]+(coin[2]>>1)-UiManager.vScrollY, coin[1]+coin[3]-UiManager.vScrollX,33,0xffffff);
		
		short[] totalCoin=UiManager.getRect(17, 39);
		buffer.delete(0, buffer.length());
		TextRenderer.drawText(g, buffer.append(CGame.profile.coins).toString(),
				totalCoin[0]+(totalCoin[2]>>1)-UiManager.vScrollY, totalCoin[1]+totalCoin[3]-UiManager.vScrollX,33,0xffffff);
		
		if(showMessage){
			ButtonArea.drawPopup(g, messageText);
		}
	}
	
	/**
	 * Puts the cursor and the scroll window back at the top.
	 */
	private static void resetCursor(){
		titleText=null;
		coinTotal=0;
		extraOffset=0;
	}
	
	private static void drawStageInfo(Graphics g){
		paintShared(g, 8);
		ButtonArea.drawScrollBar(g, 8, 19, extraOffset, 41);
		
		UiManager.drawCounter(g, 8, 3);
		titleText=null;
		
		// entries are "name|title||description"
		byte index=(byte)(extraOffset+coinTotal);
		{
			// Text between the first "|" and "||" is the title; after "||" is the description;
			// before the first "|" is the list name.
			int begin=GameTexts.achievementNames[index].indexOf("|")+1;
			int end=GameTexts.achievementNames[index].indexOf("||");
			titleText=GameTexts.achievementNames[index].substring(begin, end);
			UiManager.drawLabel(g, titleText, 8, 9, 20, 0xF2FB, -1, 0);
		}
		UiManager.drawCounter(g, 8, 11+coinTotal);
		titleText=null;
		{
			String description="";
			byte index1=(byte)(extraOffset+coinTotal);
			if(index1<0){
				description="";
			}else{
				int begin=GameTexts.achievementNames[index1].indexOf("||")+2;
				int end=GameTexts.achievementNames[index1].length();
				description=GameTexts.achievementNames[index1].substring(begin, end);
			}
			titleText=description;
			UiManager.drawLabel(g, titleText, 8, 10, 20, 0xF2FB, -1, 0);
		}
		for(int i=0;i<3;i++){
			{
				String val="";
				byte index1=(byte)(extraOffset+i);
				
				if(index1<0){
					val="";
				}else{
					int end=GameTexts.achievementNames[index1].indexOf("|");
					
					// Achievement flags are per save slot, and currentSlot is one-based, hence the
					// minus one.
					val=GameTexts.achievementNames[index1].substring(0,end)
					+(CGame.achieved[GameSaveStore.currentSlot-1][index1]?"(Have reached)":"(Did not reach)");
				}
				titleText=val;
			}
			short[] rect=UiManager.getRect(8, 14+i);
			Rect r=new Rect(rect[0]-UiManager.vScrollY,rect[1]-UiManager.vScrollX, rect[2], rect[3]);
			if(i==coinTotal){
				UiManager.drawScrollingText(g, titleText, r, 0, -1, true);
			}else{
				UiManager.drawScrollingText(g, titleText, r, 0, -1, false);
			}
		}
	}
	
	/**
	 * Lines are joined with "&", and each play time is split into hours, minutes and seconds by
	 * the unit argument 2, 1 and 0.
	 */
	private static void buildStatsText(){
		StringBuffer buffer=new StringBuffer();
		
		buffer.append("Highest combo\uff1a")
		.append(BattleUnit.bestLevel).append("&Maximum damage:")
		.append(BattleUnit.unitCount).append("&Played Time\uff1a")
		.append(RandomUtil.formatTime((byte)2,CGame.profile.playTimes[0])).append("hrs")
		.append(RandomUtil.formatTime((byte)1,CGame.profile.playTimes[0])).append("Minute")
		.append(RandomUtil.formatTime((byte)0,CGame.profile.playTimes[0])).append("Second")
		.append("&Total Played Time\uff1a")
		.append(RandomUtil.formatTime((byte)2,GameSaveStore.slotValues[GameSaveStore.currentSlot-1])).append("hrs")
		.append(RandomUtil.formatTime((byte)1,GameSaveStore.slotValues[GameSaveStore.currentSlot-1])).append("Minute")
		.append(RandomUtil.formatTime((byte)0,GameSaveStore.slotValues[GameSaveStore.currentSlot-1])).append("Second");
		titleText=buffer.toString();
	}

}
