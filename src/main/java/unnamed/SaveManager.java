package unnamed;

import java.io.IOException;

public class SaveManager {

	int[] levels=new int[]{0,0,0};
	String[] labels=new String[]{"","",""};
	int[] times=new int[4];
	public int currentSlot;
	Game gameState;

	public SaveManager(Game gameState){	
		this.gameState=gameState;
		load();
		currentSlot=3;
	}

	public void load(){
		RecordStreamBase rs =new RecordStreamBase();
		if(rs.open(Game.saveFile,1)){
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
		for(int i=0;i<gameState.battleControllers.length;i++){
			if(gameState.battleControllers[i].getLevel()==BattleController.SKILL_ID_A){
				levels[index]=gameState.battleControllers[i].getExp();
				break;
			}
		}

		labels[index]=Game.getPlayerName();
		RecordStreamBase rs =null;
		int t = 0;
		t=(int)((SystemUtil.currentTime()-Game.lastTickTime)/1000);
		times[index]=times[currentSlot];
		times[index]+=t;
		rs =null;
		Game.lastTickTime=SystemUtil.currentTime();
		if(currentSlot==3){
			times[currentSlot]=t;
		}
		currentSlot=index;
		rs = new RecordStreamBase();
		RecordStreamBase.delete(Game.saveFile);
		rs.open(Game.saveFile,6);
		try{
			for(int i=0;i<levels.length;i++){
				rs.writeInt(levels[i]);
			}
			for(int i=0;i<labels.length;i++){
				rs.writeUTF(labels[i]);
			}
			for(int i=0;i<times.length-1;i++){
				rs.writeInt(times[i]);
			}
			rs.close();
		}catch(IOException e){}
		String[] nameStrings=Game.gameData.getLevels();
		String[] timeStrings=Game.gameData.getTimes();
		SystemUtil.saveNames= nameStrings;
		SystemUtil.saveDates=timeStrings;
	}

	public String[] getLevels(){
		String[] levelNames=new String[levels.length];
		for(int i=0;i<levelNames.length;i++){
			if(levels[i]!=0){levelNames[i]=""+levels[i]+"\u7ea7";}
			else{levelNames[i]="";}
		}
		return levelNames;
	}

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

	public void writeUnits(RecordStreamBase rs){
		try{
			for(int i=0;i<gameState.battleControllers.length;i++){
				if(gameState.battleControllers[i]!=null){
					rs.writeInt(gameState.battleControllers[i].getLevel());
					rs.writeInt(gameState.battleControllers[i].getExp());
					rs.writeInt(gameState.battleControllers[i].getMaxHp());
					rs.writeInt(gameState.battleControllers[i].getMaxMp());
					rs.writeInt(gameState.battleControllers[i].getHp());
					rs.writeInt(gameState.battleControllers[i].getMp());
					rs.writeInt(gameState.battleControllers[i].getRank());
					rs.writeInt(gameState.battleControllers[i].getAttack());
					rs.writeInt(gameState.battleControllers[i].getDefense());
					rs.writeInt(gameState.battleControllers[i].getAgility());
					rs.writeInt(gameState.battleControllers[i].getMagicPower());
					rs.writeInt(gameState.battleControllers[i].getResistance());
					rs.writeInt(gameState.battleControllers[i].getShield());
					rs.writeInt(gameState.battleControllers[i].getLuck());
					rs.writeInt(gameState.battleControllers[i].getLives());
					for(int j=0;j<5;j++){
						rs.writeInt(gameState.battleControllers[i].getEquipSlots()[j]);
					}
					int len=gameState.battleControllers[i].getInventory().size();
					rs.writeInt(len);
					for(int j=0;j<len;j++){
						rs.writeInt(gameState.battleControllers[i].getInventory().getIds()[j]);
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
			for(int i=0;i<gameState.battleControllers.length;i++){
				if(gameState.battleControllers[i]!=null){
					gameState.battleControllers[i].release();
				}
			}
			gameState.battleControllers=new BattleController[3];
			for(int i=0;i<gameState.battleControllers.length;i++){
				int a=rs.readInt();
				if(a==-222222){
					break;
				}
				gameState.battleControllers[i]=new BattleController();
				gameState.battleControllers[i].setLevel(a);
				gameState.battleControllers[i].setRound(i);
				gameState.battleControllers[i].setFrame(rs.readInt());
				gameState.battleControllers[i].setMaxHp(rs.readInt());
				gameState.battleControllers[i].setMaxMp(rs.readInt());
				gameState.battleControllers[i].setHp(rs.readInt());
				gameState.battleControllers[i].setMp(rs.readInt());
				gameState.battleControllers[i].setRank(rs.readInt());
				gameState.battleControllers[i].setAttack(rs.readInt());
				gameState.battleControllers[i].setDefense(rs.readInt());
				gameState.battleControllers[i].setAgility(rs.readInt());
				gameState.battleControllers[i].setMagicPower(rs.readInt());
				gameState.battleControllers[i].setResistance(rs.readInt());
				gameState.battleControllers[i].setShield(rs.readInt());
				gameState.battleControllers[i].setLuck(rs.readInt());
				gameState.battleControllers[i].setLives(rs.readInt());
				for(int j=0;j<5;j++){
					gameState.battleControllers[i].setEquipSlot(j,rs.readInt());
				}
				int len=rs.readInt();
				for(int j=0;j<len;j++){
					gameState.battleControllers[i].getInventory().addItem(rs.readInt());
				}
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
		String filename=Game.slotPrefix+index;
		RecordStreamBase.delete(filename);
		rs.open(filename,6);
		try{
			writeUnits(rs);
			writeCounters(rs);
			writeQuests(rs);
			rs.writeUTF(gameState.getMapName());
			rs.writeInt(Game.bgmVolume);
			rs.writeUTF(BottomBar.imageTextPath);
			rs.writeUTF(BottomBar.imagePath);
			rs.writeUTF(Game.scriptPath);
			rs.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeQuests(RecordStreamBase rs){
		try{
			TaskManager taskManager = Game.taskSystem;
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
				rs.writeInt(task.getRequirementValue());
				rs.writeInt(task.getExtraValue());
				rs.writeUTF(task.getReward());
				rs.writeInt(task.getState());
			}
		}catch (IOException e) {
		}
	}

	public void writeCounters(RecordStreamBase rs){
		try{
			rs.writeInt(BattleController.STATE_IDLE);
			rs.writeInt(BattleScene.autoMode);
			ItemCountList equipmentStore = Game.equipStore;
			ItemBag itemStore = Game.itemStore;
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
			TaskManager taskSystem = Game.taskSystem;
			taskSystem.clearTasks();
			int length=rs.readInt();
			for (int i = 0; i < length; i++) {
				Quest task = new Quest();
				task.setQuestId(rs.readInt());
				task.setName(rs.readUTF());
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
			BattleController.STATE_IDLE = rs.readInt();
			BattleScene.autoMode=rs.readInt();
			ItemCountList equipStore = Game.equipStore;
			ItemBag itemStore = Game.itemStore;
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
		Game.lastTickTime=SystemUtil.currentTime();
		currentSlot=index;
		RecordStreamBase rs = new RecordStreamBase();
		if(!rs.open(Game.slotPrefix + index,1)){
			System.out.println("读取失败");
		}else{
			try{
				readUnits(rs);
				readCounters(rs);
				readQuests(rs);
				Game.setMapName(rs.readUTF());
				int num=rs.readInt();
				if(Game.volumeFlag){
					if(num!=0){
						gameState.setVolume(num);
					}else{
						gameState.setVolume(50);
					}
				}else{
					Game.bgmVolume=0;
				}
				BottomBar.imageTextPath = rs.readUTF();
				BottomBar.imagePath = rs.readUTF();
				Game.scriptPath = rs.readUTF();
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
