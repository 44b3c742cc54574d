package com.alralor.frg.network.api;

import java.util.List;

/**
 * The reply to initialize: the player, the mail waiting for them and a daily reward if one is due.
 */
public class InitializeResult {

	private Player player;
	private List<PendingBoostMessage> pendingBoostMessages;
	private List<Message> messages;
	private Item dailyReward;

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public List<PendingBoostMessage> getPendingBoostMessages() {
		return pendingBoostMessages;
	}

	public void setPendingBoostMessages(List<PendingBoostMessage> pendingBoostMessages) {
		this.pendingBoostMessages = pendingBoostMessages;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public Item getDailyReward() {
		return dailyReward;
	}

	public void setDailyReward(Item dailyReward) {
		this.dailyReward = dailyReward;
	}
}
