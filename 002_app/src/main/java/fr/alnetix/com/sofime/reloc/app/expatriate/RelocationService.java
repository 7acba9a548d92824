/*
 * Loads relocation services from the service table into a cache and turns each row into an
 * immutable, archivable record. Each record carries a name, two descriptions and their
 * translations, feature flags, a category reference, an immigration status reference and supplier
 * ids. The cache keeps the ExpatriateService so each record can resolve its category on demand
 * through getServiceCategory. All three translation maps come from the same text rows, each
 * picking a different column. Both descriptions are exposed as ITranslated views built once in the
 * constructor, and records order by id alone.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationServiceCategory;
import fr.alnetix.viewshell.api.locale.ITranslated;

import gnu.trove.TCollections;
import gnu.trove.TIntCollection;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RelocationService extends AbstractArchivableRecord<IRelocationService> implements IRelocationService {
	
	public static final class Cache extends AbstractUpdatableCache<IRelocationService> {
		
		/**
		 * Kept so that every record created from a row receives the service, which getCategory
		 * later asks for the category object.
		 */
		private final ExpatriateService _service;

		Cache(final ExpatriateService service) {
			super(service::getDataSource, service::getLogger, "service");
			_service = service;
		}

		@Override
		protected String loadCacheSql() {
			// The table name feeds every subquery: with "service", translations come from
			// service_text keyed by ref_service, and supplier ids come from service_supplier. Each
			// of the three JSON arrays pairs the code with one column: locale_text for names,
			// locale_desc for descriptions and locale_desc_hr for the HR description.
			return "select\n"
					+ "d.id, d.ctime, d.mtime, d.label, d.front_short_description, d.prestation_description, \n"
					+ "d.show_prestation=1 as show_prestation, d.is_archived=1 as archived, d.contains_free_tasks as is_free_task, d.show_in_mesrelocations=1 as isShownInMyRelocations, \n"
					+ "d.internal=1 as internal, d.auto_add_at_start=1 as auto_add_at_start, d.is_home_search as home_search, d.is_temp_home_search as temp_home_search, d.requirestelcall=1 as requirestelcall, \n"
					+ "d.is_mobilipass=1 as mobilipass, d.is_departure_help=1 as departure_help, d.is_intl_school=1 as intl_school, d.ref_service_category, d.service_code, d.ref_immigration_status, \n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from "+_tableName+"_text where ref_"+_tableName+" = d.id )) as name_translations,\n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_desc) from "+_tableName+"_text where ref_"+_tableName+" = d.id )) as desc_translations,\n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_desc_hr) from "+_tableName+"_text where ref_"+_tableName+" = d.id )) as desc_hr_translations,\n"
					+ "array(select ref_supplier from service_supplier where ref_service = d.id) as supplier_ids\n"
					+ "from "+_tableName+" d\n"
					+ "order by d.id";
		}

		@Override
		protected RelocationService createRecord(final ResultSet row) throws SQLException {
			// Fetched once per row and reused for all three translation decodes.
			final ObjectMapper jm = _service.getActivator().getSharedJsonMapper();
			// Arguments are positional and many share a type. front_short_description becomes the
			// description's global text and prestation_description the HR description's.
			// Reordering values here or parameters in the constructor swaps fields without any
			// compile error.
			return new RelocationService(
					_service,
					row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
					row.getString("label"),
					row.getString("front_short_description"), row.getString("prestation_description"),
					row.getString("service_code"),
					DataAccess.deserializeTranslations(jm, row.getString("name_translations")),
					DataAccess.deserializeTranslations(jm, row.getString("desc_translations")),
					DataAccess.deserializeTranslations(jm, row.getString("desc_hr_translations")),
					row.getBoolean("internal"), row.getBoolean("auto_add_at_start"), row.getBoolean("home_search"), row.getBoolean("temp_home_search"), row.getBoolean("mobilipass"), row.getBoolean("departure_help"), row.getBoolean("intl_school"), row.getInt("ref_service_category"), row.getInt("ref_immigration_status"),
					row.getBoolean("show_prestation"), row.getBoolean("is_free_task"), row.getBoolean("isShownInMyRelocations"), row.getBoolean("archived"), row.getBoolean("requirestelcall"),
					DataAccess.getIntArray(row, "supplier_ids")
					);
		}
		
	}

	private final ExpatriateService _service;
	private final String _name;
	private final String _desc, _descHr;
	private final boolean _internal, _autoAddAtStart, _homeSearch, _tempHomeSearch ,_mobilipass, _departureHelp, _intlSchool;
	private final int _categoryId;
	private final Integer _refImmigrationStatus;
	private final Map<Locale, String> _nameTranslations, _descTranslations, _descHrTranslations;
	private final boolean _showPrestation, _freeTask, _shownInMyRelocations, _requiresTelCall;
	/**
	 * Both ITranslated fields are anonymous views that hold no copies; they read this record's
	 * final maps and strings on each call.
	 */
	private final ITranslated _description;
	private final ITranslated _descriptionHr;
	private final TIntSet _supplierIds;
	private final String _serviceCode;

	private RelocationService(final ExpatriateService service, final int id, final Timestamp ctime, final Timestamp mtime, final String name, final String desc, final String descHr, final String serviceCode, final Map<Locale, String> nameTranslations, final Map<Locale, String> descTranslations, final Map<Locale, String> descHrTranslations, final boolean internal, final boolean autoAddAtStart, final boolean homeSearch, final boolean tempHomeSearch, final boolean mobilipass, final boolean departureHelp, final boolean intlSchool, final int categoryId, final Integer refImmigrationStatus, final boolean showPrestation, final boolean freeTask, final boolean shownInMyRelocations, final boolean archived, final boolean requiresTelCall, final int[] supplierIds) {
		super(id, ctime, mtime, archived);
		this._service = service;
		this._categoryId = categoryId;
		this._refImmigrationStatus = refImmigrationStatus;

		this._name = name;
		this._desc = desc;
		this._descHr = descHr;
		this._serviceCode = serviceCode;
		this._internal = internal;
		this._autoAddAtStart = autoAddAtStart;
		this._homeSearch = homeSearch;
		this._tempHomeSearch = tempHomeSearch;
		this._mobilipass = mobilipass;
		this._departureHelp = departureHelp;
		this._intlSchool = intlSchool;
		this._nameTranslations = nameTranslations;
		this._descTranslations = descTranslations;
		this._descHrTranslations = descHrTranslations;
		this._showPrestation = showPrestation;
		this._freeTask = freeTask;
		this._shownInMyRelocations = shownInMyRelocations;
		this._requiresTelCall = requiresTelCall;
		
		// The global text is the untranslated description string, the local text is the map entry
		// for the locale, and toString lists only the available locales, for example [fr, en] for
		// two translations.
		this._description = new ITranslated() {
			@Override
			public Set<Locale> getTextLocales() {
				return _descTranslations.keySet();
			}
			@Override
			public String getLocalText(final Locale locale) {
				return _descTranslations.get(locale);
			}
			@Override
			public String getGlobalText() {
				return _desc;
			}
			@Override
			public String toString() {
				return _descTranslations.keySet().toString();
			}
		};
		
		// Same view shape over the HR description fields, so both objects behave alike apart from
		// the data they read.
		this._descriptionHr = new ITranslated() {
			@Override
			public Set<Locale> getTextLocales() {
				return _descHrTranslations.keySet();
			}
			@Override
			public String getLocalText(final Locale locale) {
				return _descHrTranslations.get(locale);
			}
			@Override
			public String getGlobalText() {
				return _descHr;
			}
			@Override
			public String toString() {
				return _descHrTranslations.keySet().toString();
			}
		};
		// Null or empty supplier arrays share DataAccess.EMPTY_INT_SET. Otherwise the ids are
		// copied into a hash set, so duplicates collapse (4, 4, 9 becomes {4, 9}), and the set is
		// wrapped read-only before getSupplierIds hands it out.
		this._supplierIds = (supplierIds == null || supplierIds.length <= 0) ? DataAccess.EMPTY_INT_SET : TCollections.unmodifiableSet(new TIntHashSet(supplierIds));
	}

	@Override
	public int compareTo(final IRelocationService o) {
		// Ordering ignores names and flags: ids 12 and 5 put 5 first, the same order the query's
		// "order by d.id" produces.
		return Integer.compare(getId(), o.getId());
	}

	@Override
	public String toString() {
		return getId() + ": " + getName();
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public ITranslated getDescription() {
		return _description;
	}

	@Override
	public ITranslated getDescriptionHr() {
		return _descriptionHr;
	}

	@Override
	public Set<Locale> getTextLocales() {
		return _nameTranslations.keySet();
	}

	@Override
	public String getLocalText(final Locale locale) {
		return _nameTranslations.get(locale);
	}

	@Override
	public String getGlobalText() {
		// Returns the untranslated label; localized names come only from getLocalText over the
		// name translations.
		return getName();
	}

	@Override
	public IRelocationServiceCategory getCategory() {
		// JDBC getInt yields 0 for SQL NULL, so a service without ref_service_category maps to a
		// null category instead of a lookup. A positive id is resolved through the service on each
		// call.
		return _categoryId > 0 ? _service.getServiceCategory(_categoryId) : null;
	}

	@Override
	public boolean isInternal() {
		return _internal;
	}

	@Override
	public boolean isAutoAddAtStart() {
		return _autoAddAtStart;
	}

	@Override
	public boolean isHomeSearch() {
		return _homeSearch;
	}

	@Override
	public boolean isTempHomeSearch() {
		return _tempHomeSearch;
	}

	@Override
	public boolean isMobilipass() {
		return _mobilipass;
	}

	@Override
	public boolean isDepartureHelp() {
		return _departureHelp;
	}

	@Override
	public boolean isIntlSchool() {
		return _intlSchool;
	}

	@Override
	public boolean showPrestation() {
		return _showPrestation;
	}

	@Override
	public boolean requiresTelCall() {
		return _requiresTelCall;
	}

	@Override
	public boolean isFreeTask() {
		return _freeTask;
	}

	@Override
	public boolean isShownInMyRelocations() {
		return _shownInMyRelocations;
	}

	@Override
	public TIntCollection getSupplierIds() {
		// Hands out the read-only wrapper built in the constructor, or the shared empty set.
		return _supplierIds;
	}

	@Override
	public String getServiceCode() {
		return this._serviceCode;
	}

	@Override
	public Integer getRefImmigrationStatus() {
		return _refImmigrationStatus;
	}

}
