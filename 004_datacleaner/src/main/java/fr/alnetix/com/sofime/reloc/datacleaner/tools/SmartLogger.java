package fr.alnetix.com.sofime.reloc.datacleaner.tools;

import fr.alnetix.com.sofime.reloc.datacleaner.DatacleanerServiceActivator;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Simple Class to ease the development Debugging with deployed shells :
 * This class try to provide a granular way to enable only specific
 * dev/debugging logs depending on it's section name in a plugin module :
 * config is read from the OPENAGE data base, in "sys_config" table
 * conditions are entities(rows) with a property_name starting with configured
 * prefixArgument :
 * SmartLogger.SYS_CONFIG_PREFIX.sectionStringEG='property_name' begins with 'configuredPrefix.'
 */
public final class SmartLogger{

	/**
	 * Instance pour un singleton
	 */
	private static SmartLogger _INSTANCE = new SmartLogger();
	
	
	/**
	 * Le préfix (retiré au sectionName par substraction) qui doit être utilisé par les
	 * configurations de sys_config qui autorisent/interdise une section (en tant que value)
	 */
	private static String SYS_CONFIG_PREFIX = "plugin.smartLogging.";
		
	/**
	 * Les sections pouvant être loggées
	 */
	private static Map<String, Boolean> _sections;

	private static DatacleanerServiceActivator _service = null;
	
	public static final  SmartLogger getInstance(DatacleanerServiceActivator service){
		_service = service;
		return _INSTANCE;
	}
	
	private SmartLogger(){
		_sections = new THashMap<String, Boolean>();
	}
	/**
	 * (re)charge les sections que le service connait, depuis la DB
	 */
	private static void loadSections(){
		loadSections(_service);
	}
	/**
	 * (re)charge les sections que le service connait, depuis la DB
	 */
	private static void loadSections(DatacleanerServiceActivator service ){
		// Clears first so rows removed from the table stop counting after a reload.
		if( _sections.size() != 0 )
			_sections.clear();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int count = 0;
		String query = "select property_name, property_value from openage.sys_config where property_name like '"+SYS_CONFIG_PREFIX+"%'";
		
		try {
			conn = service.getDataSource().getConnection();
			stmt = conn.prepareStatement(query);
			rset = stmt.executeQuery();
			while ( rset.next() ){
				String rawName = rset.getString( 1);
				// Only the value "true", in any case, enables a section; any other value disables
				// it.
				boolean activated = "true".equalsIgnoreCase(rset.getString( 2 ));
				// Strips the prefix, e.g. "plugin.smartLogging.export" gives "export".
				String sectionName = rawName.substring(SYS_CONFIG_PREFIX.length());
				// A row named exactly the prefix gives an empty name and is ignored.
				if( sectionName != null && !sectionName.isEmpty()){
					_sections.put(sectionName, activated );
				}
			}
			
		} catch (SQLException e) {
			service.getLogger().debug("SmartLogger - tried query: "+query);
			service.getLogger().error("SmartLogger - not so smart: constructor failed : "+e.toString());
		}finally{
			// Closed in finally so the connection is released even when the query fails.
			DatacleanerServiceActivator.close(conn, stmt, rset);
		}
		
	}
	/**
	 * Renouvelle le charge des sections
	 */
	public static final void renew(DatacleanerServiceActivator service){
		_service = service;
		loadSections();
	}
			
	/**
	 * Essaie de logguer à l'aide du logguer de service
	 * si le service n'a jamais loguer ce log,
	 * va tenter d'ajouter section dans la table
	 */
	public static final boolean log(String sectionA_, String msgA_){
	
		// Without a service nothing is logged and false is returned.
		if( _service == null )
			return false;

		boolean worked = false;
		
		if( _INSTANCE == null)
			_service.getLogger().error("smartLogger: instance is null");
		
		if( isLoggingEnabledFor( sectionA_ ) )
		{
			_service.getLogger().debug(msgA_);
			worked = true;
		}

		return worked;
	}
	/**
	 * Affecte le service pour les logs suivants le monde, surtout pour la clarté
	 */
	public static final boolean log(DatacleanerServiceActivator service, String section_, String msg_){
		// The given service is used only if none is set yet; the first one stays.
		if( _service == null)
			_service = service;
		
		return log( section_, msg_ );
	}
	
	public static boolean isLoggingEnabledFor(String sectionA_){
		boolean isEnabled = false;
		// An empty map triggers a reload, so with no matching rows the database is read on every
		// call.
		if(_sections.isEmpty()){
			loadSections();
		}
		//on  la connais?
		if( _sections.keySet().contains(sectionA_) )
		{
			isEnabled = _sections.get(sectionA_);
		}
		else 
		{
			Connection conn = null;
			PreparedStatement stmt = null;
			

			
			// A section missing from the cache is registered as disabled ('false') so it can be
			// switched on in sys_config; the insert happens only if no row with that name exists.
			String query =   " with new as ( "
							+" select * from ( values ( ? , 'false' ) ) as x (name,val) "
							+" ) "
							+" insert into openage.sys_config (property_name,property_value) "
							+" select name, val "
							+" from new "
							+" where not exists (select 1 from openage.sys_config where property_name = new.name) "
							;
			
			try {
				conn = _service.getDataSource().getConnection();
				stmt = conn.prepareStatement(query);
				stmt.setString( 1, SYS_CONFIG_PREFIX + sectionA_ );
				stmt.executeUpdate();
			} catch (SQLException e) {
				_service.getLogger().debug("SmartLogger - tried query:"+query);
				_service.getLogger().debug("SmartLogger - constructor failed : "+e.toString());
			}finally{
				DatacleanerServiceActivator.close(conn, stmt);
			}
		}

		// The cache is not updated by that insert, so the section stays disabled until the
		// sections are reloaded.
		return isEnabled;
	}
}
