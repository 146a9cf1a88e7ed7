/*
 * Gathers what an order submission needs: selected prescriptions, payment profile, destination
 * location, delivery method, optional shipping address, contact phone and comment. isComplete
 * checks these fields and consults the availability location to decide whether a shipping address
 * is required.
 */
package app.model;

import java.util.ArrayList;

import app.ui.AppUtils;

public abstract class OrderRequest {

	private String comment;
	private Address shippingAddress;
	private Integer deliveryMethodId;
	private PharmacyLocation destination;
	private PharmacyLocation2 availability;
	private String contactPhone;
	private Profile payment;
	private ArrayList<Prescription> selections;

	/**
	 * With no availability set, delivery details are assumed allowed, so isComplete then applies
	 * its shipping-address check.
	 */
	public boolean isAvailable() {
		return availability != null ? availability.getAllowsDeliveryDetails() : true;
	}

	public boolean isComplete() {
		if (payment == null
				|| destination == null
				|| AppUtils.isEmptyCollection(selections)
				|| deliveryMethodId == null) {
			return false;
		}
		// A shipping address is required only when delivery details are allowed and the method is
		// a shipping type. Example: availability present but disallowing delivery details lets a
		// shipping-type request count as complete with no address.
		if (isAvailable()) {
			if (DeliveryTypes.isShippingType(deliveryMethodId)
					&& shippingAddress == null) {
				return false;
			}
		}
		return true;
	}

	public String getComment() {
		return comment;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public Integer getDeliveryMethodId() {
		return deliveryMethodId;
	}

	public PharmacyLocation getDestination() {
		return destination;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public Profile getPayment() {
		return payment;
	}

	public ArrayList<Prescription> getSelections() {
		return selections;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public void setDeliveryMethodId(Integer deliveryMethodId) {
		this.deliveryMethodId = deliveryMethodId;
	}

	public void setDestination(PharmacyLocation destination) {
		this.destination = destination;
	}

	public void setAvailability(PharmacyLocation2 availability) {
		this.availability = availability;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setPayment(Profile payment) {
		this.payment = payment;
	}

	public void setSelections(ArrayList<Prescription> selections) {
		this.selections = selections;
	}
}
