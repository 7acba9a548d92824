/*
 * Links an outbox mail to a document by a Source kind and a source id.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

/**
 * Automail outbox document link.
 * <br>
 */
public interface IOutboxDocumentLink extends IUpdatable
{
	/**
	 * Each constant holds the outbox link table, the column naming the document, and the table
	 * that column refers to, in the entry comment's order.
	 */
	enum Source
	{
		// EnumEntry("TableName", "foreignKeyField", "destinationTableName");
		customer("automail_outbox_customer_doc", "ref_customer_document", "customer_document"),
		expat("automail_outbox_expat_doc", "ref_expat_document", "expat_document"),
		generic("automail_outbox_gen_doc", "ref_gen_document", "generic_document");
		
		private final String _tableName;
		private final String _foreignKey;
		private final String _foreignTable;
		
		Source(final String tableName, final String foreignKey, final String foreignTable)
		{
			_tableName = tableName;
			_foreignKey = foreignKey;
			_foreignTable = foreignTable;
		}
		
		public String tableName()
		{
			return _tableName;
		}
		
		public String foreignKey()
		{
			return _foreignKey;
		}
		
		public String foreignTable()
		{
			return _foreignTable;
		}
	} // enum Source
	
	Source getSource();
	
	int getSourceId();
	
} // interface
