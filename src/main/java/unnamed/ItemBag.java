/*
 * Keeps two separate id-to-count tallies, items and bag, each held as parallel int arrays where
 * slot i of the ids matches slot i of the counts. Each new or removed id copies into a fresh array
 * one slot longer or shorter. Item ids stay ascending because each new id is appended and then
 * shifted into place, while bag ids stay in insertion order.
 */
package unnamed;

public class ItemBag {

	/**
	 * Kept in step with itemCounts by addItem and removeItem.
	 */
	private int[] itemIds = new int[0];
	private int itemTotal;
	private int[] itemCounts = new int[0];
	private int[] bagIds = new int[0];
	private int bagTotal ;
	private int[] bagCounts = new int[0];
	
	public ItemBag(){
	}
	
	public void clear(){
		itemIds = new int[0];
		itemCounts = new int[0];
		bagIds = new int[0];
		bagCounts = new int[0];
		itemTotal = 0;
		bagTotal = 0;
	}
	
	public void addItemId(int id){
		int[] temp = itemIds;
		itemIds=new int[itemIds.length+1];
		for(int i=0;i<temp.length;i++){
			itemIds[i]=temp[i];
		}
		itemIds[itemIds.length-1]=id;
		temp=null;
	}
	
	/**
	 * Index must lie in 0..length-1, and an empty array is left unchanged. Only ids shift here, so
	 * callers rebuild the counts array to match.
	 */
	public void removeItemAt(int index){
		int[] temp = itemIds;
		if(temp.length>0){
			itemIds=null;
			itemIds=new int[temp.length-1];
			for(int i=0;i<index;i++){
				itemIds[i]=temp[i];
			}
			for(int i=index;i<itemIds.length;i++){
				itemIds[i]=temp[i+1];
			}
		}
		temp=null;
	}
	
	public void removeBagEntry(int index){
		int[] temp = bagIds;
		if(temp.length>0){
			bagIds=null;
			bagIds=new int[temp.length-1];
			for(int i=0;i<index;i++){
				bagIds[i]=temp[i];
			}
			for(int i=index;i<bagIds.length;i++){
				bagIds[i]=temp[i+1];
			}
		}
		temp=null;
	}
	
	/**
	 * Returns the live field, so a caller's edits reach the bag, and the reference goes stale
	 * after the next resize.
	 */
	public int[] getBagIds() {
		return bagIds;
	}
	public int[] getBagCounts() {
		return bagCounts;
	}

	public int getBagCount(int id){
		for(int i=0;i<bagIds.length;i++){
			if(bagIds[i]==id){return bagCounts[i];}
		}
		return 0;
	}
	
	public int getBagSize(){
		return bagIds.length;
	}
	
	/**
	 * The total rises on every call. A known id only gains count, and a new id gets a fresh zero
	 * slot at the end that is then incremented.
	 */
	public void addToBag(int id,int count){
		bagTotal+=count;
		for(int i=0;i<bagIds.length;i++){
			if(bagIds[i]==id){
				bagCounts[i]+=count;
				return;
			}
		}
		bagIds=DrawHelper.growArray(bagIds, 1);
		bagIds[bagIds.length-1]=id;
		int[] temp = bagCounts;
		bagCounts = new int[bagIds.length];
		for(int i=0;i<temp.length;i++){
			bagCounts[i]=temp[i];
		}
		bagCounts[bagCounts.length-1]+=count;
	}
	
	public void removeFromBag(int  id,int count){
		for(int i=0;i<bagIds.length;i++){
			if(bagIds[i]==id){
				bagCounts[i]-=count;
				bagTotal-=count;
				if(bagCounts[i]<=0){
					removeBagEntry(i);
					int[] temp = bagCounts;
					bagCounts = new int[bagIds.length];
					for(int k=0;k<i;k++){
						bagCounts[k]=temp[k];
					}
					for(int k=i;k<bagCounts.length;k++){
						bagCounts[k]=temp[k+1];
					}
					temp=null;
				}
				break;
			}
		}
	}
	
	public void addItem(int id,int count){
		itemTotal+=count;
		for(int i=0;i<itemIds.length;i++){
			if(itemIds[i]==id){
				itemCounts[i]+=count;
				return;
			}
		}
		// The new id lands last with its count, then moves to its sorted slot.
		addItemId(id);
		int[] temp = itemCounts;
		itemCounts = new int[itemIds.length];
		for(int i=0;i<temp.length;i++){
			itemCounts[i]=temp[i];
		}
		itemCounts[itemCounts.length-1]+=count;
		insertLastItemSorted();
	}
	
	public void removeItem(int id,int count){
		for(int i=0;i<itemIds.length;i++){
			if(itemIds[i]==id){
				itemCounts[i]-=count;
				// The total drops by the requested amount even past what was held: with 3 held,
				// removing 5 leaves the count at -2 and lowers the total by 5.
				itemTotal-=count;
				// At zero or below, the id is removed and counts are rebuilt skipping slot i,
				// keeping both arrays aligned.
				if(itemCounts[i]<=0){
					removeItemAt(i);
					int[] temp = itemCounts;
					itemCounts = new int[itemIds.length];
					for(int k=0;k<i;k++){
						itemCounts[k]=temp[k];
					}
					for(int k=i;k<itemCounts.length;k++){
						itemCounts[k]=temp[k+1];
					}
					temp=null;
				}
				break;
			}
		}
	}

	public void removeOneItem(int id){
		removeItem(id, 1);
	}
	
	public int getItemCount(int id){
		for(int i=0;i<itemIds.length;i++){
			if(itemIds[i]==id){return itemCounts[i];}
		}
		return 0;
	}
	
	public int getItemSize(){
		return itemIds.length;
	}
	
	public ConfigRecord[] toItems(){
		// One ConfigRecord is loaded per id, in ascending id order.
		ConfigRecord[] items=new ConfigRecord[itemIds.length];
		for(int i=0;i<items.length;i++){
			ConfigRecord tempItem=new ConfigRecord();
			tempItem.load(itemIds[i]);
			items[i]=tempItem;
		}
		return items;
	}
	
	public String[] getItemNames(){
		String[]itemNames=new String[itemIds.length];
		for(int i=0;i<itemNames.length;i++){
			ConfigRecord tempItem=new ConfigRecord();
			tempItem.load(itemIds[i]);
			itemNames[i]=tempItem.getName();
		}
		return itemNames;
	}
	
	public int[] getItemIds() {
		return itemIds;
	}
	
	public int[] getItemCounts() {
		return itemCounts;
	}
	
	// 把最后加入的物品按编号插入到有序位置
	public void insertLastItemSorted(){
		// Example: with ids [2,5,9,7], 9 is the first larger id at index 2, so 9 shifts right and
		// 7 lands there, giving [2,5,7,9], and counts move alongside. If no id is larger, the new
		// id stays last.
		int sortId=itemIds[itemIds.length-1];
		int index=-1;
		for(int i=0;i<itemIds.length-1;i++){
			if(sortId<itemIds[i]){
				index=i;
				break;
			}
		}
		if(index!=-1){
			int val=itemCounts[itemCounts.length-1];
			for(int i=itemIds.length-1;i>index;i--){
				itemIds[i]=itemIds[i-1];
				itemCounts[i]=itemCounts[i-1];
			}
			itemIds[index]=sortId;
			itemCounts[index]=val;
		}
	}



}
