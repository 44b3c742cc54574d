package com.alralor.frg.network.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Player result in a game.
 */


public class PlayerGameResult implements Serializable {
	
	private static final long serialVersionUID = 6901461656395604181L;

	/** Client id player */
	private int clientId;
	
	/** Player score, player points */
	private Map<Integer, Integer> score;
	
	private boolean winner;
	
	/** Amount of ern cash won */
	private int cashWon;
	
	/** Amount of xp won */
	private int xpWon;
	
	/** level that player gained if he did */
	private int newLevel;
	
	/** Amount of cash player received if gained new level*/
	private int newLevelCash;
	
	/** Amount of XP player received if gained new level*/
	private int newLevelXp;
	
	/** updated player info */
	private Player updatedPlayer;
	
	/** lottery item if any*/
	private Item lotteryItem;

	/** Item unlocked if any */
	private List<Item> unlockedItems;
		
	/** time played */
	private int timePlayedSeconds;
	
	/** did player survive for the whole map */
	private boolean survivedToEnd;
	
	/** Bonus ern cash won */
	private int bonusCashWon;
	
	/** Bonus xp won */
	private int bonusXpWon;
	
	/** Ammo at the end of the game for every weapon */
	private Map<Integer, Integer> currentAmmo;

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public Map<Integer, Integer> getScore() {
		return score;
	}

	public void setScore(Map<Integer, Integer> score) {
		this.score = score;
	}

	public boolean isWinner() {
		return winner;
	}

	public void setWinner(boolean winner) {
		this.winner = winner;
	}

	public int getCashWon() {
		return cashWon;
	}

	public void setCashWon(int cashWon) {
		this.cashWon = cashWon;
	}

	public int getXpWon() {
		return xpWon;
	}

	public void setXpWon(int xpWon) {
		this.xpWon = xpWon;
	}

	public int getNewLevel() {
		return newLevel;
	}

	public void setNewLevel(int newLevel) {
		this.newLevel = newLevel;
	}

	public Player getUpdatedPlayer() {
		return updatedPlayer;
	}

	public void setUpdatedPlayer(Player updatedPlayer) {
		this.updatedPlayer = updatedPlayer;
	}

	public int getTimePlayedSeconds() {
		return timePlayedSeconds;
	}

	public void setTimePlayedSeconds(int timePlayedSeconds) {
		this.timePlayedSeconds = timePlayedSeconds;
	}

	public boolean isSurvivedToEnd() {
		return survivedToEnd;
	}

	public void setSurvivedToEnd(boolean survivedToEnd) {
		this.survivedToEnd = survivedToEnd;
	}

	public int getBonusCashWon() {
		return bonusCashWon;
	}

	public void setBonusCashWon(int bonusCashWon) {
		this.bonusCashWon = bonusCashWon;
	}

	public int getBonusXpWon() {
		return bonusXpWon;
	}

	public void setBonusXpWon(int bonusXpWon) {
		this.bonusXpWon = bonusXpWon;
	}
	
	public Item getLotteryItem() {
		return lotteryItem;
	}

	public void setLotteryItem(Item lotteryItem) {
		this.lotteryItem = lotteryItem;
	}

	public List<Item> getUnlockedItems() {
		return unlockedItems;
	}

	public void setUnlockedItems(List<Item> unlockedItems) {
		this.unlockedItems = unlockedItems;
	}

	public int getNewLevelCash() {
		return newLevelCash;
	}

	public void setNewLevelCash(int newLevelCash) {
		this.newLevelCash = newLevelCash;
	}

	public int getNewLevelXp() {
		return newLevelXp;
	}

	public void setNewLevelXp(int newLevelXp) {
		this.newLevelXp = newLevelXp;
	}
	
	

	@Override
	public String toString() {
		return "PlayerGameResult [clientId=" + clientId + ", score=" + score + ", winner=" + winner + ", cashWon="
				+ cashWon + ", xpWon=" + xpWon + ", newLevel=" + newLevel + ", newLevelCash=" + newLevelCash
				+ ", newLevelXp=" + newLevelXp + ", updatedPlayer=" + updatedPlayer + ", lotteryItem=" + lotteryItem
				+ ", unlockedItems=" + unlockedItems + ", timePlayedSeconds=" + timePlayedSeconds + ", survivedToEnd="
				+ survivedToEnd + ", bonusCashWon=" + bonusCashWon + ", bonusXpWon=" + bonusXpWon + "]";
	}

	public Map<Integer, Integer> getCurrentAmmo() {
		return currentAmmo;
	}

	public void setCurrentAmmo(Map<Integer, Integer> currentAmmo) {
		this.currentAmmo = currentAmmo;
	}

	

	
	
	

}
