/*
 * Holds one quest's texts, its requirement and its progress state, and counts how much of the
 * required thing the player now has. The requirement is kept as a type and an id split from one
 * packed number. getCount and countOf read the shared item stores according to that type, and the
 * packed form is rebuilt when the quest is saved.
 */
package unnamed;

public class Quest {
	private String name="名称";
	private String description="任务说明";
	private String giver="NPC";
	private String dialogue="给王才带回去一对天烈鸟的羽翼";
	private String requirement="要求";
	private String reward="奖励";
	private int requirementType;
	private int requirementValue;
	private int[] targetIds=new int[0];
	private int requiredCount;
	private int questId;
	private boolean finished;
	private int state;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public int getQuestId() {
		return questId;
	}
	public void setQuestId(int taskId) {
		this.questId = taskId;
	}
	
	public String getGiver() {
		return giver;
	}
	public String getDescription() {
		return description;
	}
	public void setTexts(String giver,String dialogue,String description) {
		this.giver=giver;
		this.dialogue=dialogue;
		this.description = description;
	}
	public String getDialogue() {
		return dialogue;
	}
	/**
	 * Splits the packed value at the hundreds: 305 gives type 3 and id 5, so only ids 0 to 99
	 * survive. getRequirementValue rebuilds 3*100+5=305, so a saved value round-trips.
	 */
	public void setRequirement(String requirement,int requirementValue,int requiredCount,String reward) {
		this.requirement = requirement;
		this.requirementType = requirementValue/100;
		this.requirementValue = requirementValue%100;
		this.requiredCount=requiredCount;
		this.reward=reward;
	}
	public String getRequirement() {
		return requirement;
	}
	public int getRequirementValue() {
		return requirementType * 100 + requirementValue;
	}
	public void setTargetIds(int[] ids) {
		this.targetIds=ids;
	}
	public int[] getTargetIds() {
		return targetIds;
	}
	/**
	 * Type 0 counts items, type 1 reads the count list and type 3 counts the bag; type 2 and any
	 * other type leave the count at 0.
	 */
	public int getCount() {
		int count=0;
		if(requirementType==0){
			count=Engine.itemBag.getItemCount(requirementValue);
		}else if(requirementType==1){
			count=Engine.itemCountList.getCount(requirementValue);
		}else if(requirementType==2){
			
		}else if(requirementType==3){
			count=Engine.itemBag.getBagCount(requirementValue);
		}
		return count;
	}

	/**
	 * Same type mapping as getCount, but for any type and id passed in, with no quest instance
	 * needed.
	 */
	public static int countOf(int type, int id) {
		if (type == 0) {
			return Engine.itemBag.getItemCount(id);
		}
		if (type == 1) {
			return Engine.itemCountList.getCount(id);
		}
		if (type == 2) {
			return 0;
		}
		if (type == 3) {
			return Engine.itemBag.getBagCount(id);
		}
		return 0;
	}
	
	public int getRequiredCount() {
		return requiredCount;
	}
	public String getReward() {
		return reward;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	public int getState() {
		return state;
	}
}
