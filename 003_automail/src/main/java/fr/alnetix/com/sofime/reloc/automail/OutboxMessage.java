/*
 * Full outbox message: the OutboxEntry fields plus the body, a signature file name, a mount-point
 * reference, recipients, attachments, and the documents and signatures that could be attached. The
 * package-private add methods fill the collections after construction, so a loader builds the
 * message first and then adds its children. Code outside the package can only read them.
 * Recipients and attachments sit in TreeSets ordered by the elements' compareTo and are exposed as
 * unmodifiable views.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocument;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxMessage;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxRecipient;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxSignature;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class OutboxMessage extends OutboxEntry<IOutboxMessage> implements IOutboxMessage {
	private final String _body;
	private final String _signatureFilename;
	private final SortedSet<IOutboxRecipient> _recipientsData;
	private final SortedSet<IOutboxRecipient> _recipientsView;
	private final SortedSet<IOutboxDocument> _attachmentsData;
	private final SortedSet<IOutboxDocument> _attachmentsView;
	private final ArrayList<IOutboxDocument> _availableAttachmentsData;
	private final ArrayList<IOutboxSignature> _availableSignature;
	private final int _refMountPoint;

	OutboxMessage(int id, Timestamp ctime, Timestamp mtime, boolean sendRequested,
			boolean missingTag, LocalDate dateSent, int expatId, String expatCn, String expatSn, String expatGn,
			int customerId, String customerLabel, int automailTypeId, String automailTypeName,
			String sender, String subject, String body, String signatureFilename, int staffServiceManagerId, int refMountPoint){
		super(id, ctime, mtime, sendRequested, missingTag, dateSent, expatId, expatCn, expatSn, expatGn, customerId, customerLabel, automailTypeId, automailTypeName, sender, subject, staffServiceManagerId);
		
		this._body = body;
		this._signatureFilename = signatureFilename;
		this._recipientsData = new TreeSet<>();
		// A live read-only view over the recipient set: later addRecipient calls show through it,
		// but callers cannot change it.
		this._recipientsView = Collections.unmodifiableSortedSet(this._recipientsData);
		this._attachmentsData = new TreeSet<>();
		this._attachmentsView = Collections.unmodifiableSortedSet(this._attachmentsData);
		this._availableAttachmentsData = new ArrayList<>();
		this._availableSignature = new ArrayList<>();
		this._refMountPoint=refMountPoint;
	}
	
	/**
	 * TreeSet.add drops any element that compares 0 to one already held. OutboxRecipient returns 0
	 * for the same id, so a repeated recipient row is kept only once.
	 */
	void addRecipient(final OutboxRecipient recipient) {
		this._recipientsData.add(recipient);
	}

	/**
	 * Attachments follow the same rule through OutboxDocument.compareTo: a document equal to one
	 * already held is not added again.
	 */
	void addAttachment(final OutboxDocument attachment) {
		this._attachmentsData.add(attachment);
	}
	
	void addAvailableAttachment(final IOutboxDocument document) {
		this._availableAttachmentsData.add(document);
	}
	
	void addAvailableSignature(final IOutboxSignature signature) {
		this._availableSignature.add(signature);
	}

	public String getBody() {
		return this._body;
	}

	public String getSignatureFilename() {
		return this._signatureFilename;
	}

	public SortedSet<IOutboxRecipient> getRecipients() {
		return this._recipientsView;
	}

	public SortedSet<IOutboxDocument> getAttachments() {
		return this._attachmentsView;
	}

	/**
	 * The available lists, unlike recipients and attachments, are returned as the backing
	 * ArrayLists. They keep insertion order and may hold duplicates.
	 */
	public List<IOutboxDocument> getAvailableAttachments() {
		return this._availableAttachmentsData;
	}

	public List<IOutboxSignature> getAvailableSignatures() {
		return this._availableSignature;
	}

	public int getRefMountPoint() {
		return this._refMountPoint;
	}

}
