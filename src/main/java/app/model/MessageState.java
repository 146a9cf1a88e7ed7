package app.model;

/**
 * A custom object for status information about an InboxMessage
 */
public class MessageState {

	private InboxMessage message;
	/**
	 * New states start active. The message stays null until setMessage is called.
	 */
	private boolean active = true;


	public InboxMessage getMessage() {
		return message;
	}

	public void setMessage(InboxMessage p_message) {
		this.message = p_message;
	}

	public void setActive(boolean p_value) {
		this.active = p_value;
	}

	public boolean isActive() {
		return active;
	}
}
