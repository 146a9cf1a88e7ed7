/*
 * Carries one alert message with a priority, a status code and an optional prescription it refers
 * to; the status code alone decides whether the alert needs action, and the nested comparator
 * sorts alerts needing action ahead of the rest.
 */
package app.model;

import java.util.Comparator;

public class Alert {
	
	private Prescription action;
	private String message;
	private int priority;
	private int statusCode;

	public Prescription getAction() {
		return action;
	}

	public String getMessage() {
		return message;
	}

	public int getPriority() {
		return priority;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Only codes 1101, 1102 and 1103 count; isUrgent is true for 1103 alone, so every urgent alert
	 * also requires action.
	 */
	public boolean isActionRequired() {
		switch (statusCode) {
			case 1101:
			case 1102:
			case 1103:
				return true;
			default:
				return false;
		}
	}

	public boolean isUrgent() {
		return statusCode == 1103;
	}

	public void setAction(Prescription action) {
		this.action = action;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public static class AlertPriorityComparator implements Comparator<Alert> {
		@Override
		public int compare(Alert lhs, Alert rhs) {
			// A null alert is treated as needing action, so nulls sort with that group instead of
			// throwing. Example: lhs code 1101 and rhs code 0 give Boolean.compare(false, true) =
			// -1, placing lhs first. The priority field is not consulted.
			boolean lhsIsActionRequired = lhs == null || lhs.isActionRequired();
			boolean rhsIsActionRequired = rhs == null || rhs.isActionRequired();
			//Comparing in reverse -- true should be before false in a sorted list
			return Boolean.compare(rhsIsActionRequired, lhsIsActionRequired);
		}
	}
}
