/*
 * Keeps three save slots. A summary record holds each slot's lead level, map label and seconds
 * played. A full record per slot holds the party, money, item stores, quests, map, volume,
 * bottom-bar image paths and music. persistSlot first refreshes the summary through saveSlot, then
 * writes the full record; loadSlot reads the same sections in the same order, so each write and
 * read pair must stay in step field by field. Play time is counted from Engine.lastTimeMs, which
 * both saving and loading reset.
 */
package unnamed;

import java.io.IOException;

public class SaveManager {

	/**
	 * Per-slot level of the role with ROLE_ID_A; 0 marks an empty slot and shows as an empty
	 * string.
	 */
	int[] levels=new int[]{0,0,0};
	String[] labels=new String[]{"","",""};
	/**
	 * Seconds played per slot. Index 3 is the working total for a game not yet tied to a slot and
	 * is never written to the summary record.
	 */
	int[] times=new int[4];
	public int currentSlot;
	Engine gameState;

	public SaveManager(Engine gameState){	
		this.gameState=gameState;
		load();
		// Set after load, so a fresh manager sits on the unsaved slot 3 until a slot is saved or
		// loaded.
		currentSlot=3;
	}

	public void load(){
		RecordStreamBase rs =new RecordStreamBase();
		// If the summary record cannot be opened, the arrays keep their defaults; a read error
		// part way keeps the values read so far.
		if(rs.open(Engine.saveRecordName,1)){
			try{
				for(int i=0;i<levels.length;i++){levels[i]=rs.readInt();}
				for(int i=0;i<labels.length;i++){labels[i]=rs.readUTF();}
				for(int i=0;i<3;i++){times[i]=rs.readInt();}
				rs.close();
			}catch(IOException e){}       
		}       
	}

	public String getLabel(int i){
		return labels[i];
	}

	public void saveSlot(int index){
		for(int i=0;i<gameState.roles.length;i++){
			// If no role has ROLE_ID_A, the slot keeps its previous level.
			if(gameState.roles[i]!=null&&gameState.roles[i].getRoleId()==BattleController.ROLE_ID_A){
				levels[index]=gameState.roles[i].getLevel();
				break;
			}
		}

		labels[index]=Engine.getMapName();
		RecordStreamBase rs =null;
		int t = 0;
		// Seconds since the last save or load. Example: slot 1 is loaded with 3600 s and saved 120
		// s later to slot 2, giving times[2]=3720; the clock is then reset so the next save counts
		// only new seconds.
		t=(int)((GameMenuCanvas.currentTime()-Engine.lastTimeMs)/1000);
		times[index]=times[currentSlot];
		times[index]+=t;
		rs =null;
		Engine.lastTimeMs=GameMenuCanvas.currentTime();
		if(currentSlot==3){
			times[currentSlot]=t;
		}
		currentSlot=index;
		rs = new RecordStreamBase();
		// The summary is deleted and rewritten whole, in the order load reads it.
		RecordStreamBase.delete(Engine.saveRecordName);
		rs.open(Engine.saveRecordName,6);
		try{
			for(int i=0;i<levels.length;i++){
				rs.writeInt(levels[i]);
			}
			for(int i=0;i<labels.length;i++){
				rs.writeUTF(labels[i]);
			}
			// Only the three slot totals are written, matching the three ints load reads.
			for(int i=0;i<times.length-1;i++){
				rs.writeInt(times[i]);
			}
			rs.close();
		}catch(IOException e){}
		// Pushes fresh level and time strings to the menu so the slot list shows the new save.
		String[] nameStrings=getLevels();
		String[] timeStrings=getTimes();
		GameMenuCanvas.saveNames= nameStrings;
		GameMenuCanvas.saveDates=timeStrings;
	}

	public String[] getLevels(){
		String[] levelNames=new String[levels.length];
		for(int i=0;i<levelNames.length;i++){
			if(levels[i]!=0){levelNames[i]=""+levels[i]+"\u7ea7";}
			else{levelNames[i]="";}
		}
		return levelNames;
	}

	/**
	 * Formats whole hours and minutes and drops the seconds: 3720 gives 1 hour and 2 minutes. A
	 * zero total gives an empty string, and the fourth array entry stays null.
	 */
	public String[] getTimes(){
		String[] timeStrings=new String[times.length];
		int hou=0;
		int min=0;
		for(int i=0;i<times.length-1;i++){
			if(times[i]!=0){
				hou=times[i]/60/60;
				min=times[i]/60%60;
				timeStrings[i]=""+hou+"\u65f6"+min+"\u5206";
			}
			else{timeStrings[i]="";}
		}
		return timeStrings;
	}

	public String[] getLabels(){
		return labels;
	}

	/**
	 * Writes each non-null role as fifteen ints, five equipment slots, then the inventory length
	 * and its entries. The -222222 terminator tells readUnits where the list ends; null roles are
	 * skipped, so reading packs the rest from index 0.
	 */
	public void writeUnits(RecordStreamBase rs){
		try{
			for(int i=0;i<gameState.roles.length;i++){
				if(gameState.roles[i]!=null){
					rs.writeInt(gameState.roles[i].getRoleId());
					rs.writeInt(gameState.roles[i].getLevel());
					rs.writeInt(gameState.roles[i].getMaxHp());
					rs.writeInt(gameState.roles[i].getMaxMp());
					rs.writeInt(gameState.roles[i].getHp());
					rs.writeInt(gameState.roles[i].getMp());
					rs.writeInt(gameState.roles[i].getExp());
					rs.writeInt(gameState.roles[i].getAttack());
					rs.writeInt(gameState.roles[i].getDefense());
					rs.writeInt(gameState.roles[i].getAgility());
					rs.writeInt(gameState.roles[i].getMagicDefense());
					rs.writeInt(gameState.roles[i].getCritRate());
					rs.writeInt(gameState.roles[i].getSpeed());
					rs.writeInt(gameState.roles[i].getEvasion());
					rs.writeInt(gameState.roles[i].getLives());
					for(int j=0;j<5;j++){
						rs.writeInt(gameState.roles[i].getEquipSlots()[j]);
					}
					int len=gameState.roles[i].getInventory().size();
					rs.writeInt(len);
					for(int j=0;j<len;j++){
						rs.writeInt(gameState.roles[i].getInventory().toArray()[j]);
					}
				}
			}
			// -222222 为列表结束标记
			rs.writeInt(-222222);
		}catch (IOException e) {
		}
	}

	public void readUnits(RecordStreamBase rs){
		try{
			for(int i=0;i<gameState.roles.length;i++){
				if(gameState.roles[i]!=null){
					gameState.roles[i].release();
				}
			}
			gameState.roles=new BattleController[3];
			for(int i=0;i<gameState.roles.length;i++){
				int roleId=rs.readInt();
				// With fewer than three saved roles, reading stops here on the terminator and
				// later slots stay null.
				if(roleId==-222222){
					break;
				}
				gameState.roles[i]=new BattleController();
				gameState.roles[i].loadProfile(roleId);
				gameState.roles[i].setRound(i);
				// These setters must follow writeUnits' order exactly, since the stream carries no
				// field tags.
				gameState.roles[i].setLevel(rs.readInt());
				gameState.roles[i].setMaxHp(rs.readInt());
				gameState.roles[i].setMaxMp(rs.readInt());
				gameState.roles[i].setHp(rs.readInt());
				gameState.roles[i].setMp(rs.readInt());
				gameState.roles[i].setExp(rs.readInt());
				gameState.roles[i].setAttack(rs.readInt());
				gameState.roles[i].setDefense(rs.readInt());
				gameState.roles[i].setAgility(rs.readInt());
				gameState.roles[i].setMagicDefense(rs.readInt());
				gameState.roles[i].setCritRate(rs.readInt());
				gameState.roles[i].setSpeed(rs.readInt());
				gameState.roles[i].setEvasion(rs.readInt());
				gameState.roles[i].setLives(rs.readInt());
				for(int j=0;j<5;j++){
					gameState.roles[i].setEquipSlot(j,rs.readInt());
				}
				int len=rs.readInt();
				for(int j=0;j<len;j++){
					gameState.roles[i].getInventory().append(rs.readInt());
				}
				// With three roles the loop ends without meeting the terminator, so it is read
				// here to keep the stream aligned for readCounters.
				if(i==2){
					rs.readInt();
				}
			}
		}catch (IOException e) {
		}
	}

	/**保存本地游戏（全部数据）
	 * @param index 游戏编号
	 */
	public void persistSlot(int index){
		saveSlot(index);
		RecordStreamBase rs=new RecordStreamBase();
		String filename=Engine.rmsRecordName0+index;
		RecordStreamBase.delete(filename);
		rs.open(filename,6);
		try{
			writeUnits(rs);
			writeCounters(rs);
			writeQuests(rs);
			rs.writeUTF(gameState.getMapName());
			rs.writeInt(Engine.volume);
			rs.writeUTF(BottomBar.imageTextPath);
			rs.writeUTF(BottomBar.imagePath);
			rs.writeUTF(Engine.bgMusicName);
			rs.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeQuests(RecordStreamBase rs){
		try{
			TaskManager taskManager = Engine.taskManager;
			int length=taskManager.getTaskCount();
			rs.writeInt(length);
			for (int i = 0; i < length; i++) {
				Quest task = taskManager.getTasks()[i];
				rs.writeInt(task.getQuestId());
				rs.writeUTF(task.getName());
				rs.writeUTF(task.getGiver());
				rs.writeUTF(task.getDialogue());
				rs.writeUTF(task.getDescription());
				rs.writeUTF(task.getRequirement());
				// The packed requirement value is written, so readQuests can split it again
				// through setRequirement.
				rs.writeInt(task.getRequirementValue());
				rs.writeInt(task.getRequiredCount());
				rs.writeUTF(task.getReward());
				rs.writeInt(task.getState());
			}
		}catch (IOException e) {
		}
	}

	public void writeCounters(RecordStreamBase rs){
		try{
			rs.writeInt(BattleController.money);
			rs.writeInt(BattleScene.autoMode);
			ItemCountList equipmentStore = Engine.itemCountList;
			ItemBag itemStore = Engine.itemBag;
			int length=equipmentStore.size();
			rs.writeInt(length);
			for (int i = 0; i < length; i++) {
				rs.writeInt(equipmentStore.getIds()[i]);
				rs.writeInt(equipmentStore.getCounts()[i]);
			}
			length=itemStore.getItemSize();
			rs.writeInt(length);
			for (int i = 0; i < length; i++) {
				rs.writeInt(itemStore.getItemIds()[i]);
				rs.writeInt(itemStore.getItemCounts()[i]);
			}
			length=itemStore.getBagSize();
			rs.writeInt(length);
			for (int i = 0; i < length; i++) {
				rs.writeInt(itemStore.getBagIds()[i]);
				rs.writeInt(itemStore.getBagCounts()[i]);
			}
		}catch (IOException e) {
		}
	}

	public void readQuests(RecordStreamBase rs){
		try{
			TaskManager taskSystem = Engine.taskManager;
			taskSystem.clearTasks();
			int length=rs.readInt();
			for (int i = 0; i < length; i++) {
				Quest task = new Quest();
				task.setQuestId(rs.readInt());
				task.setName(rs.readUTF());
				// Java evaluates arguments left to right, so the three strings come back as giver,
				// dialogue and description in written order; the setRequirement call relies on the
				// same rule.
				task.setTexts(rs.readUTF(), rs.readUTF(), rs.readUTF());
				task.setRequirement( rs.readUTF(),rs.readInt(), rs.readInt(), rs.readUTF());
				task.setState(rs.readInt());
				taskSystem.putTask(task);
			}
		}catch (IOException e) {
		}
	}

	public void readCounters(RecordStreamBase rs){
		try{
			BattleController.money = rs.readInt();
			BattleScene.autoMode=rs.readInt();
			ItemCountList equipStore = Engine.itemCountList;
			ItemBag itemStore = Engine.itemBag;
			// Each store is cleared first, so loaded counts replace the current ones instead of
			// adding to them.
			equipStore.clear();
			int num=rs.readInt();
			for (int i = 0; i < num; i++) {
				int itemId = rs.readInt();
				int itemNum = rs.readInt();
				equipStore.add(itemId, itemNum);
			}
			itemStore.clear();
			num=rs.readInt();
			for(int i=0;i<num;i++){
				itemStore.addItem(rs.readInt(),rs.readInt());
			}
			num=rs.readInt();
			for (int i = 0; i < num; i++) {
				int itemId = rs.readInt();
				int itemNum = rs.readInt();
				itemStore.addToBag(itemId, itemNum);
			}
		}catch (IOException e) {
		}
	}

	public void loadSlot(int index){
		// Restarting the clock and setting currentSlot makes the next save add only time played
		// since this load to this slot's total.
		Engine.lastTimeMs=GameMenuCanvas.currentTime();
		currentSlot=index;
		RecordStreamBase rs = new RecordStreamBase();
		// On failure only the clock and currentSlot change, and the game state is left as it was.
		if(!rs.open(Engine.rmsRecordName0 + index,1)){
			System.out.println("读取失败");
		}else{
			try{
				readUnits(rs);
				readCounters(rs);
				readQuests(rs);
				Engine.mapName = rs.readUTF();
				int num=rs.readInt();
				// With music on, a saved volume of 0 falls back to 50; with music off, the volume
				// is forced to 0 whatever was saved.
				if(Engine.musicOn){
					if(num!=0){
						gameState.setVolume(num);
					}else{
						gameState.setVolume(50);
					}
				}else{
					Engine.volume=0;
				}
				BottomBar.imageTextPath = rs.readUTF();
				BottomBar.imagePath = rs.readUTF();
				Engine.bgMusicName = rs.readUTF();
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
