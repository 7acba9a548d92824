/*
 * Immutable base record for one auto-mail outbox item. It holds the send state (send requested,
 * missing tag, date sent), the expatriate and customer it concerns, its auto-mail type, the
 * sender, the subject and a staff service manager id. All values are fixed once in the constructor
 * and exposed only through getters. OutboxMessage extends it with the body, recipients and
 * attachments.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IOutboxEntry;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;

import java.sql.Timestamp;
import java.time.LocalDate;

public class OutboxEntry<T extends IOutboxEntry> extends AbstractUpdatableRecord<IOutboxEntry> implements IOutboxEntry {
	private final boolean _sendRequested;
	private final boolean _missingTag;
	private final LocalDate _dateSent;
	private final int _expatId;
	private final String _expatCn;
	private final String _expatSn;
	private final String _expatGn;
	private final int _customerId;
	private final String _customerLabel;
	private final int _automailTypeId;
	private final String _automailTypeName;
	private final String _sender;
	private final String _subject;
	private final int _staffServiceManagerId;
	

	/**
	 * Package-private, so entries can only be built from inside this package, either by subclasses
	 * such as OutboxMessage or by the loading code.
	 */
	OutboxEntry(int id, Timestamp ctime, Timestamp mtime, boolean sendRequested,
			boolean missingTag, LocalDate dateSent, int expatId, String expatCn, String expatSn, String expatGn,
			int customerId, String customerLabel, int automailTypeId, String automailTypeName,
			String sender, String subject, int staffServiceManagerId){
		// id, ctime and mtime belong to AbstractUpdatableRecord, which supplies getId and the
		// record identity used by the subclasses' comparisons.
		super(id, ctime, mtime);
		this._sendRequested = sendRequested;
		this._missingTag = missingTag;
		// Stored as given with no check; the constructor does not tie this date to the
		// send-requested flag.
		this._dateSent = dateSent;
		this._expatId = expatId;
		this._expatCn = expatCn;
		this._expatSn = expatSn;
		this._expatGn = expatGn;
		this._customerId = customerId;
		this._customerLabel = customerLabel;
		this._automailTypeId = automailTypeId;
		this._automailTypeName = automailTypeName;
		this._sender = sender;
		this._subject = subject;
		this._staffServiceManagerId = staffServiceManagerId;
	}
	
	public boolean isSendRequested() {
		return this._sendRequested;
	}

	public boolean isMissingTag() {
		return this._missingTag;
	}

	public LocalDate getDateSent() {
		return this._dateSent;
	}

	public String getSender() {
		return this._sender;
	}

	public String getSubject() {
		return this._subject;
	}

	public String getExpatCn() {
		return this._expatCn;
	}

	public String getExpatSn() {
		return this._expatSn;
	}

	public String getExpatGn() {
		return this._expatGn;
	}

	public int getstaffServiceManagerId() {
		return this._staffServiceManagerId;
	}

	public int getAutomailTypeId() {
		return this._automailTypeId;
	}

	public String getAutomailTypeName() {
		return this._automailTypeName;
	}

	public int getExpatId() {
		return this._expatId;
	}

	public int getCustomerId() {
		return this._customerId;
	}

	public String getCustomerLabel() {
		return this._customerLabel;
	}

}
