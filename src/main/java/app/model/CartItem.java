/*
 * Describes one cart line: its id, description, variant, quantity text, unit details, notes,
 * position, unit price and up to two fulfillment locations. Its choices are organised as groups,
 * each CartItemGroup holding a name, an id and a list of CartItemOption entries, and each option
 * is a Prescription extended with a label, a selected flag and a medication name. Quantity is
 * stored as raw text and converted only when getQuantity is called.
 */
package app.model;

import android.text.TextUtils;

import java.util.List;

public class CartItem {

	private String itemId;
	private String description;
	private String variant;
	private String quantityText;
	private String unitOfMeasure;
	private String unitLabel;
	private String notes;
	/**
	 * Position and unit price are boxed, so null means no value and callers must check before
	 * unboxing.
	 */
	private Integer position;
	private Double unitPrice;

	private PharmacyLocation fulfillment;
	private PharmacyLocation secondaryFulfillment;

	private List<CartItemGroup> groups;

	/**
	 * The group id is write-only here, and the options list is stored as passed, so changes made
	 * through getOptions are seen by every holder of the group.
	 */
	public static class CartItemGroup {

		private String groupId;
		private List<CartItemOption> options;
		private String name;

		public List<CartItemOption> getOptions() {
			return options;
		}

		public String getName() {
			return name;
		}

		public void setOptions(List<CartItemOption> options) {
			this.options = options;
		}

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * The selected flag starts false for a new option, and the label is write-only here.
	 */
	public static class CartItemOption extends Prescription {
		private String label;
		private boolean selected;
		private String medicationName;

		public String getMedicationName() {
			return medicationName;
		}

		public void setMedicationName(String medicationName) {
			this.medicationName = medicationName;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public PharmacyLocation getSecondaryFulfillment() {
		return secondaryFulfillment;
	}

	/**
	 * Returns null for a null or empty quantity text. Otherwise it returns the result of
	 * DeliveryTypes.parseDeliveryType on that text.
	 */
	public Integer getQuantity() {
		if (TextUtils.isEmpty(quantityText)) {
			return null;
		}
		return DeliveryTypes.parseDeliveryType(quantityText);
	}

	public String getItemId() {
		return itemId;
	}

	public Integer getPosition() {
		return position;
	}

	public PharmacyLocation getFulfillment() {
		return fulfillment;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public String getVariant() {
		return variant;
	}

	public List<CartItemGroup> getGroups() {
		return groups;
	}

	public String getNotes() {
		return notes;
	}

	public Double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitLabel(String unitLabel) {
		this.unitLabel = unitLabel;
	}

	public void setSecondaryFulfillment(PharmacyLocation secondaryFulfillment) {
		this.secondaryFulfillment = secondaryFulfillment;
	}

	/**
	 * The text is kept unparsed; a new value takes effect on the next getQuantity call.
	 */
	public void setQuantityText(String quantityText) {
		this.quantityText = quantityText;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setFulfillment(PharmacyLocation fulfillment) {
		this.fulfillment = fulfillment;
	}

	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	public void setGroups(List<CartItemGroup> groups) {
		this.groups = groups;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
