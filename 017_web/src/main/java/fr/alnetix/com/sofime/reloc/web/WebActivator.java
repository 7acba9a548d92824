/*
 * Wires the relocation web layer into the service context and then serves as the shared hub that
 * every registered HTTP resource calls back into. The constructor pulls the backend services from
 * the context, seeds and stores configuration defaults, subscribes to configuration events and
 * applies the current options. It then registers the guard predicate, the home route selector, two
 * filters and one instance of each resource class, each built through a constructor that takes
 * this activator. Options-derived state (optional cache-control filter, pretty printer, CSP
 * values, welcome reset flag, minimum last-modified time) is rebuilt by updateOptions at startup
 * and on every configuration event until close is called. Resources read that state and the
 * backend services through the getters, and use the helpers for authentication lookup and
 * last-modified computation.
 */
package fr.alnetix.com.sofime.reloc.web;

import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.CommonServices;
import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalService;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.api.reports.IReportService;
import fr.alnetix.com.sofime.reloc.api.route.IGuardPredicate;
import fr.alnetix.com.sofime.reloc.api.route.IRouteSelector;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;
import fr.alnetix.com.sofime.reloc.api.status.IStatusService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.com.sofime.reloc.web.filter.AuthFilter;
import fr.alnetix.com.sofime.reloc.web.filter.CacheControlFilter;
import fr.alnetix.com.sofime.reloc.web.filter.CacheImmutableFilter;
import fr.alnetix.com.sofime.reloc.web.filter.GuardPredicate;
import fr.alnetix.com.sofime.reloc.web.l20n.L20nText;
import fr.alnetix.com.sofime.reloc.web.l20n.SetLocale;
import fr.alnetix.com.sofime.reloc.web.resource.ActiveExpatData;
import fr.alnetix.com.sofime.reloc.web.resource.ActiveExpatVisitData;
import fr.alnetix.com.sofime.reloc.web.resource.BadgeData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatAccountData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatArrivalData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatHomeData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatLookupData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatServiceStatus;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatViewData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatVisitChoiceData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatWelcomeData;
import fr.alnetix.com.sofime.reloc.web.resource.ExpatsDocuments;
import fr.alnetix.com.sofime.reloc.web.resource.FileDrop;
import fr.alnetix.com.sofime.reloc.web.resource.GenericsDocuments;
import fr.alnetix.com.sofime.reloc.web.resource.Home;
import fr.alnetix.com.sofime.reloc.web.resource.LegalData;
import fr.alnetix.com.sofime.reloc.web.resource.MasterData;
import fr.alnetix.com.sofime.reloc.web.resource.ReloPlanningData;
import fr.alnetix.com.sofime.reloc.web.resource.ReloSetupData;
import fr.alnetix.com.sofime.reloc.web.resource.ReloStatsHRData;
import fr.alnetix.com.sofime.reloc.web.resource.ReloTrackData;
import fr.alnetix.com.sofime.reloc.web.resource.RequestReport;
import fr.alnetix.com.sofime.reloc.web.resource.ServicePackData;
import fr.alnetix.com.sofime.reloc.web.resource.SfAutoMailOutboxData;
import fr.alnetix.com.sofime.reloc.web.resource.SfAutoMailOutboxFile;
import fr.alnetix.com.sofime.reloc.web.resource.SfAutoMailRequestData;
import fr.alnetix.com.sofime.reloc.web.resource.SfAutoMailResendData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatHomeSearchData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatHomeSettleData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatImmigrationData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatRelocationCreate;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatRelocationData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatSocialSecurity;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatVisitData;
import fr.alnetix.com.sofime.reloc.web.resource.SfExpatVisitPlaceData;
import fr.alnetix.com.sofime.reloc.web.resource.SfRequestExpatDocument;
import fr.alnetix.com.sofime.reloc.web.resource.SignOff;
import fr.alnetix.com.sofime.reloc.web.resource.SignOn;
import fr.alnetix.com.sofime.reloc.web.resource.StaffAccountHRData;
import fr.alnetix.com.sofime.reloc.web.resource.StaffAvatar;
import fr.alnetix.com.sofime.reloc.web.resource.StaffData;
import fr.alnetix.com.sofime.reloc.web.resource.StaffExpatsCheckedData;
import fr.alnetix.com.sofime.reloc.web.resource.StaffExpatsDocuments;
import fr.alnetix.com.sofime.reloc.web.resource.StaffMemoData;
import fr.alnetix.com.sofime.reloc.web.resource.StaffStatisticsData;
import fr.alnetix.com.sofime.reloc.web.resource.StaffTaskTodoData;
import fr.alnetix.com.sofime.reloc.web.resource.StaffViewData;
import fr.alnetix.com.sofime.reloc.web.resource.SupplierContactData;
import fr.alnetix.com.sofime.reloc.web.resource.SupplierData;
import fr.alnetix.com.sofime.reloc.web.resource.SurveyData;
import fr.alnetix.com.sofime.reloc.web.resource.SurveyMasterData;
import fr.alnetix.com.sofime.reloc.web.resource.SurveyReviewData;
import fr.alnetix.com.sofime.reloc.web.resource.SurveyStateData;
import fr.alnetix.com.sofime.reloc.web.resource.VisitsDocuments;
import fr.alnetix.com.sofime.reloc.web.router.ContentSecurityPolicyReport;
import fr.alnetix.com.sofime.reloc.web.router.RouterData;
import fr.alnetix.viewshell.api.Event;
import fr.alnetix.viewshell.api.activation.IRankedService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.auth.IPasswordAuthnService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.IConfigStore;
import fr.alnetix.viewshell.api.config.IConfigStoreEventContext;
import fr.alnetix.viewshell.api.fs.IMediaType;
import fr.alnetix.viewshell.api.fs.IPath;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.themes.ITemplateFile;
import fr.alnetix.viewshell.api.themes.ITemplatePackage;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;
import fr.alnetix.viewshell.api.themes.IThemeService;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

public final class WebActivator implements IServiceActivator {

	/**
	 * Call attribute name under which getAuthenticatedUser stores the ticket it found; it matches
	 * the literal "ticket" that getAuthenticatedUser and getAuthenticatedTicket read and write.
	 */
	public static final String KEY_TICKET = "ticket";

	/**
	 * Boolean option, seeded to "false", that decides whether updateOptions registers the
	 * CacheControlFilter.
	 */
	private static final String KEY_SCRIPT_CACHE_CONTROL_ENABLED = "js.cache-control.filter.enable";
	
	/**
	 * Boolean option that turns on the shared pretty printer; unlike the other keys, the
	 * constructor seeds no default for it.
	 */
	private static final String KEY_JSON_PRETTY_PRINT = "json.prettyprint";
	
	private static final String KEY_FILE_UPLOAD_SIZE_LIMIT_MIB = "upload.size-limit-mib";

	/**
	 * Fallback upload limit in MiB, used when the option is absent; whatever value is configured,
	 * getDefaultFileUploadSizeLimitMib clamps it to 1..512.
	 */
	private static final int DEFAULT_FILE_UPLOAD_SIZE_LIMIT_MIB = 32; 

	private static final String KEY_CONTENT_SECURITY_POLICY = "Content-Security-Policy.home";
	
	/**
	 * Policy returned for the home page whenever the configured value is null, empty or only
	 * whitespace, both in updateOptions and in getHomeContentSecurityPolicy.
	 */
	private static final String DEFAULT_CONTENT_SECURITY_POLICY = "default-src 'self' data: unpkg.com *.openstreetmap.org www.w3.org ; frame-ancestors 'self'; frame-src 'self' *.openstreetmap.org; img-src: 'self' data: *.openstreetmap.org; script-src 'self' 'unsafe-inline' 'unsafe-eval' unpkg.com";
	
	private static final String KEY_CONTENT_SECURITY_POLICY_REPORT_URI = "Content-Security-Policy.report-uri";

	/**
	 * Seeded default for the report URI option; a blank configured value is turned into null
	 * instead of falling back to this value.
	 */
	private static final String DEFAULT_CONTENT_SECURITY_POLICY_REPORT_URI = "/relocation/direct/csp";

	private static final String KEY_ENABLE_WELCOME_STAGE_RESET = "welcome.enable-reset";

	/**
	 * Lower bound for every last-modified value returned by getLastModified(IHttpServiceCall); it
	 * is reset to the current time at construction and on each updateOptions, so a configuration
	 * change pushes all later timestamps forward.
	 */
	private long _minTime;

	private final IServiceContext _serviceContext;
	private final IConfigService _configService;
	private final ILocaleService _localeService;
	private final IDictionary _dictionary;
	private final IThemeService _themeService;
	private final ITemplateSystem _templateSystem;
	
	private final IStaffDirectory _staffDirectory;
    private final IExpatDirectory _expatDirectory;
    private final IGenericDocumentService _genericDocumentService;
    private final IStatusService _statusService;
    private final IVisitDocumentService _visitDocumentService;
    private final IClientDirectory _clientDirectory;
    private final IExpatriateService _expatriateService;
    private final IStaffService _staffService;
    private final IGdprService _gdprService; 
    private final ILocationService _locationService;
    private final ISurveyService _surveyService;
    private final ISupplierService _supplierService;
    private final ITrackingService _trackingService;
    private final IReportService _reportService;
    
    /**
     * Client document manager
     */
    private final IExpatDocumentService _expatDocumentService;
    
    private final IFileCache _fileCache;
    
    /**
     * Shared JSON mapper
     */
    private final ObjectMapper _sharedJsonMapper;
    
    /**
     * JSON Pretty printer
     */
    private PrettyPrinter _jsonPrettyPrinter;
    
    /**
     * Trimmed, non-blank home CSP that updateOptions computes; it stays null only until the first
     * updateOptions run.
     */
    private String  _cspHome;
    
    /**
     * Trimmed report URI, or null when the option is missing or blank.
     */
    private String _cspReportUri;
    
    /**
     * Cached value of the welcome reset option, true when the option is not set.
     */
    private boolean _enableWelcomeReset;

    /**
     * Configuration store of this activator; the constructor seeds its defaults and every option
     * read goes through it.
     */
    private final IConfigStore _options;
    
    /**
     * Holds the registration of the optional CacheControlFilter; it is non-null exactly while that
     * filter is registered, which lets updateOptions avoid registering twice or unregistering
     * twice.
     */
    private volatile ServiceRegistration<IFilteringService> _scriptCacheControlSvcReg;

	/**
	 * Lookup captured in this class, so createService can find resource constructors that are
	 * accessible from here, not only public ones.
	 */
	private final MethodHandles.Lookup _lookup;

	/**
	 * Set once by close; it makes later configuration events do nothing.
	 */
	private volatile boolean _disposed = false;

	/**
	 * Package-private, so only code in this package can create the activator; every resource
	 * constructor later receives this instance before the constructor has finished.
	 */
	WebActivator(final IServiceContext context) {
		
		this._lookup = MethodHandles.lookup();
		this._minTime = System.currentTimeMillis();
		this._serviceContext = context;
		
        // Theme service, template system and file cache are resolved through getDeclaredService
        // first, while the other services are fetched by interface type directly.
        this._themeService = context.getService(context.getDeclaredService(IThemeService.class));
        this._templateSystem = context.getService(context.getDeclaredService(ITemplateSystem.class));
		this._configService = context.getService(IConfigService.class);
		this._localeService = context.getService(ILocaleService.class);
		// The "web" dictionary supplies the localized texts, and its last-modified time backs
		// getTextLastModified.
		this._dictionary = context.getDictionary("web");
		this._staffDirectory = context.getService(IStaffDirectory.class);
		this._expatDirectory = context.getService(IExpatDirectory.class);
		this._clientDirectory = context.getService(IClientDirectory.class);
		this._expatriateService = context.getService(IExpatriateService.class);
		this._locationService = context.getService(ILocationService.class);
		this._staffService = context.getService(IStaffService.class);
		this._surveyService = context.getService(ISurveyService.class);
		this._fileCache = context.getService(context.getDeclaredService(IFileCache.class));
		this._expatDocumentService = context.getService(IExpatDocumentService.class);
		this._genericDocumentService = context.getService(IGenericDocumentService.class);
		this._visitDocumentService = context.getService(IVisitDocumentService.class);
		this._gdprService = context.getService(IGdprService.class);
		this._statusService = context.getService(IStatusService.class);
		this._supplierService = context.getService(ISupplierService.class);
		this._trackingService = context.getService(ITrackingService.class);
		this._reportService = context.getService(IReportService.class);
		
		// A single mapper is shared by all resources through getSharedJsonMapper, instead of each
		// resource building its own.
		this._sharedJsonMapper = new ObjectMapper();
		
		this._cspHome = null;
		this._cspReportUri = null;
		
		this._scriptCacheControlSvcReg = null;
        
		// Load defaults & update configuration :
		this._options = context.getConfigStore();
		
		// Defaults are written into the store and saved before the listener is installed and
		// before updateOptions first reads the options, so that first read already sees every
		// seeded key.
		CommonServices.getAndSetDefault(this._options, KEY_SCRIPT_CACHE_CONTROL_ENABLED, Boolean.FALSE.toString());
		
		CommonServices.getAndSetDefault(this._options, KEY_FILE_UPLOAD_SIZE_LIMIT_MIB, DEFAULT_FILE_UPLOAD_SIZE_LIMIT_MIB);
		
        CommonServices.getAndSetDefault(this._options, KEY_CONTENT_SECURITY_POLICY, DEFAULT_CONTENT_SECURITY_POLICY);
        
        CommonServices.getAndSetDefault(this._options, KEY_CONTENT_SECURITY_POLICY_REPORT_URI, DEFAULT_CONTENT_SECURITY_POLICY_REPORT_URI);
		
        CommonServices.getAndSetDefault(this._options, KEY_ENABLE_WELCOME_STAGE_RESET, true);
		
		// Persists the seeded defaults, so the keys appear in the stored configuration even if
		// they were never set.
		this._options.store();
		
		// Subscribe IConfigStore events :
		context.setConfigStoreEventListener(this::updateOptions);
		
		// Update configuration :
        this.updateOptions(null);
        
        // One predicate instance is both published as IGuardPredicate and handed to AuthFilter, so
        // other components and the filter share the same object.
        final GuardPredicate guardPredicate = new GuardPredicate();
        
		context.register(IGuardPredicate.class, guardPredicate);
    	
    	// Register services :
		context.register(IRouteSelector.class, this::selectHomeAddress);

    	// AuthFilter gets ranking 10 and CacheImmutableFilter ranking 38005; any change to these
    	// numbers changes how the two filters are ordered against each other and against other
    	// filtering services.
    	context.register(IFilteringService.class, new AuthFilter(this, guardPredicate), 10);
    	
    	context.register(IFilteringService.class, new CacheImmutableFilter(), 38005);
		
    	// Each listed class gets exactly one instance, registered at ranking 0 in the order
    	// listed; every class must have a constructor taking a WebActivator, or construction of
    	// this activator fails with a RuntimeException.
    	this.registerServices(IAddressableService.class, 0, 
        		L20nText.class, SetLocale.class,
        		RouterData.class,
        		MasterData.class,
        		LegalData.class,
        		BadgeData.class,
        		SignOn.class,
                SignOff.class,
                ExpatData.class, 
                ExpatAccountData.class,
                ExpatArrivalData.class,
                ExpatLookupData.class,
                ExpatHomeData.class,
                ExpatViewData.class,
                ExpatWelcomeData.class,
                SurveyData.class,
                SurveyMasterData.class, 
                SurveyReviewData.class, 
                SurveyStateData.class, 
                ActiveExpatData.class, 
                ActiveExpatVisitData.class, 
                ExpatVisitChoiceData.class,
                StaffAvatar.class,
                StaffData.class,
                StaffMemoData.class,
                StaffStatisticsData.class,
                StaffTaskTodoData.class,
                StaffViewData.class,
                StaffExpatsCheckedData.class,
                StaffAccountHRData.class,
                ServicePackData.class,
                ReloPlanningData.class,
                ReloSetupData.class,
                ReloTrackData.class,
                ReloStatsHRData.class,
                SupplierData.class,
                SupplierContactData.class,
                SfExpatData.class,
                SfExpatVisitData.class,
                SfExpatVisitPlaceData.class,
                SfExpatHomeSearchData.class,
                SfExpatHomeSettleData.class,
                SfExpatSocialSecurity.class,
                SfExpatRelocationData.class,
                SfExpatRelocationCreate.class,
                SfExpatImmigrationData.class,
                SfAutoMailOutboxData.class,
                SfAutoMailResendData.class,
                SfAutoMailOutboxFile.class,
                SfAutoMailRequestData.class,
                RequestReport.class,
                SfRequestExpatDocument.class,
                ContentSecurityPolicyReport.class,
                FileDrop.class,
                ExpatsDocuments.class,
                StaffExpatsDocuments.class,
                GenericsDocuments.class,
                ExpatServiceStatus.class,
                VisitsDocuments.class,
                Home.class
        );
		
	}
    
	/**
	 * Closing twice is harmless: the second call sees the flag and returns; the only effect is
	 * that later updateOptions calls return early.
	 */
	@Override
	public void close() {
		
		if (this._disposed) {
			// already disposed :
			return;
		}
		
		// set disposed flag
		this._disposed = true;
		
	}

    /**
     * Update options from {@link IConfigStore} and reset cached values if needed
     * 
     * @param event event or null (at startup)
     */
    private synchronized void updateOptions(final Event<IConfigStoreEventContext> event) {
        
    	// Configuration events that arrive after close must not register filters or change state.
    	if (this._disposed) {
    		return;
    	}
    	
        // The filter is registered with no explicit ranking, and only on the change from disabled
        // to enabled; turning the option off unregisters it and clears the field, so toggling back
        // and forth never stacks several filters.
        if (this._options.getBoolean(KEY_SCRIPT_CACHE_CONTROL_ENABLED, false)) {
    		if (this._scriptCacheControlSvcReg == null) {
    			this._scriptCacheControlSvcReg = this._serviceContext.register(IFilteringService.class, new CacheControlFilter());
    		}
    	} 
    	else if (this._scriptCacheControlSvcReg != null) {
    		this._serviceContext.unregister(this._scriptCacheControlSvcReg);
    		this._scriptCacheControlSvcReg = null;
    	}	            

        // An existing printer instance is kept while the option stays on; it is dropped to null
        // when the option is off, so getSharedJsonPrinter returns null in that case.
        if (!this._options.getBoolean(KEY_JSON_PRETTY_PRINT)) {
        	this._jsonPrettyPrinter = null;
        }
        else if (this._jsonPrettyPrinter == null) {
            this._jsonPrettyPrinter = new DefaultPrettyPrinter();
        }
        
        // Content Security Policy :
        String csp = this._options.getString(KEY_CONTENT_SECURITY_POLICY);
        // The trim result is assigned back into csp, so surrounding whitespace is removed; for
        // example "  default-src 'self' " is stored as "default-src 'self'", and "   " falls back
        // to the default policy.
        if (csp == null || (csp = csp.trim()).isEmpty()) {
        	csp = DEFAULT_CONTENT_SECURITY_POLICY;
        }
        this._cspHome = csp;
        
        // Content Security Policy report uri :
        String cspReportUri = this._options.getString(KEY_CONTENT_SECURITY_POLICY_REPORT_URI);
        
        // Only a non-null value is trimmed; a value that is blank after trimming becomes null, so
        // callers must handle a null report URI.
        if ((cspReportUri != null) && ((cspReportUri = cspReportUri.trim()).isEmpty())) {
            cspReportUri = null;
        }
        this._cspReportUri = cspReportUri;
        
        // used to reset welcome stage :
        this._enableWelcomeReset = this._options.getBoolean(KEY_ENABLE_WELCOME_STAGE_RESET, true);
        
        // Bumping the floor here means every response whose last-modified time comes from
        // getLastModified(IHttpServiceCall) reports a time after this configuration change.
        this._minTime = System.currentTimeMillis();
    }

	public Logger getHttpLogger() {
		return this._configService.getHttpLogger();
	}
	
    public Logger getUserLogger() {
        return this._configService.getUserLogger();
    }

	public IStaffDirectory getStaffDirectory() {
		return this._staffDirectory;
	}

	public IClientDirectory getClientDirectory() {
		return this._clientDirectory;
	}

    public IExpatDirectory getExpatDirectory() {
        return this._expatDirectory;
    }

	public IExpatriateService getExpatriateService() {
		return this._expatriateService;
	}
	
	public ILocationService getLocationService() {
        return this._locationService;
    }

	public IStaffService getStaffService() {
		return this._staffService;
	}

	public ISurveyService getSurveyService() {
		return this._surveyService;
	}
	
    public IExpatDocumentService getExpatDocumentService() {
        return this._expatDocumentService;
    }

    public IVisitDocumentService getVisitDocumentService() {
        return this._visitDocumentService;
    }

	/**
	 * The statistics, legal and automail services are looked up in the context on every call
	 * instead of being cached in the constructor, so each call returns whatever the context
	 * provides at that moment.
	 */
	public IStatisticsService getStatisticsService() {
		return this._serviceContext.getService(IStatisticsService.class);
	}
	
	public ILegalService getLegalService() {
	    return this._serviceContext.getService(ILegalService.class);
	}
	
	public IAutoMailService getAutoMailService() {
	    return this._serviceContext.getService(IAutoMailService.class);
	}

	public IGdprService getGdprService() {
		return this._gdprService;
	}
	
	public IStatusService getStatusService() {
		return this._statusService;
	}
	
	public ISupplierService getSupplierService() {
	    return this._supplierService;
	}

	public IFileCache getFileCache() {
		return this._fileCache;
	}

	/**
	 * Unwraps the ranked services in the order the context returns them; when there are none, it
	 * returns the shared immutable empty list, so callers must not add to the result.
	 */
	public List<IAuthnService> getAuthnServices() {
		
		final List<IRankedService<IAuthnService>> rankedServices = this._serviceContext.getRankedServices(IAuthnService.class);
	
		if (rankedServices.isEmpty()) {
			// no service available
			return Collections.emptyList();
		}
	
		final List<IAuthnService> services = new ArrayList<>(rankedServices.size());
		for(IRankedService<IAuthnService> rankedService : rankedServices) {
			services.add(rankedService.getService());
		}
		return services;
	}

	/**
	 * Same lookup as getAuthnServices, but it keeps only implementations that are also
	 * IPasswordAuthnService, so the result can be empty even when other authentication services
	 * exist.
	 */
	public List<IPasswordAuthnService> getPasswordAuthnServices() {
		
		final List<IRankedService<IAuthnService>> rankedServices = this._serviceContext.getRankedServices(IAuthnService.class);
	
		if (rankedServices.isEmpty()) {
			// no service available
			return Collections.emptyList();
		}
	
		IAuthnService impl;
		final List<IPasswordAuthnService> services = new ArrayList<>(rankedServices.size());
		for(IRankedService<IAuthnService> rankedService : rankedServices) {
		
			impl = rankedService.getService();
			if (impl instanceof IPasswordAuthnService) {
				services.add((IPasswordAuthnService) impl);
			}
		}
		return services;
	}

    public ILocaleService getLocaleService() {
        return this._localeService;
    }

	public IDictionary getDictionary() {
		return this._dictionary;
	}
	/**
	 * Ne pas envoyer plus de 512 MiB (max) d'un seul coup via cette méthode (risque trop important)
	 */
	public int getDefaultFileUploadSizeLimitMib() {
		// The configured value is clamped to 1..512; for example 0 gives 1, 1000 gives 512, and a
		// missing option gives 32.
		return Math.max(1, Math.min(512, this._options.getInt(KEY_FILE_UPLOAD_SIZE_LIMIT_MIB, DEFAULT_FILE_UPLOAD_SIZE_LIMIT_MIB)));
	}

	public String getFileExtension(final IMediaType type) {
		return this._configService.getFileExtension(type);
	}
	
    public String getHomeContentSecurityPolicy() {
    	final String csp = this._cspHome;
    	// Falls back to the default policy for null or empty, which covers the window before
    	// updateOptions has set the field.
    	return (csp != null && !csp.isEmpty()) ? csp : DEFAULT_CONTENT_SECURITY_POLICY;
    }

    public String getContentSecurityPolicyReportUri() {
        return this._cspReportUri;
    }
    
    public IGenericDocumentService getGenericDocumentService() {
        return this._genericDocumentService;
    }

    public ObjectMapper getSharedJsonMapper() {
        return this._sharedJsonMapper;
    }
    
    public PrettyPrinter getSharedJsonPrinter() {
    	return this._jsonPrettyPrinter;
    }
    
	public long getLastModified(final IHttpServiceCall call, final long... lastModified) {
		
		// The result is the largest of the activator floor, the HTTP service minimum, the session
		// creation time (when a session exists) and every extra value, then passed through
		// CommonIO.timeRoundedToSeconds; for example a floor of 1000, a service minimum of 500, a
		// session created at 2500 and an extra value of 1500 give 2500 before rounding.
		long lm = Math.max(this._minTime, call.getHttpService().getLastModifiedMinValue());     		
		
		final IHttpAttributes attributes = call.getAttributes();
		if (attributes.hasSession()) {
			lm = Math.max(lm, attributes.getSessionCreationTime());
		}
		
		// A null or empty varargs array adds nothing, so the call without extra values still
		// returns the floor.
		if (lastModified != null && lastModified.length > 0) {
    		for(long t : lastModified) {
    			lm = Math.max(lm, t);
    		}
    	}
    	return CommonIO.timeRoundedToSeconds(lm);
	}
	
    public long getLastModified(final ITemplateFile tf) {
    	
    	final ITemplatePackage tp = tf.getPackage();
    	final ITemplateSystem ts = tp.getSystem();

    	final IPath path = this._themeService.getThemeFileSystem().getPath(
    			'/' + ts.getName() + '/' + tp.getPackageName() + '/' + tf.getName());
    	
    	return path.getLastModified();
    }
	
	public long getTextLastModified() {
		return this._dictionary.getLastModified();
	}
   
	public ITemplateSystem getTemplateSystem() {
	    return this._templateSystem;
	}

    public ITemplatePackage getTemplatePackage() {
        
        // This package name must stay the same as the literal in getTemplatePackagePath, since
        // both refer to the same package.
        return this._templateSystem.getTemplatePackage("relocation");
    }
    
    public IPath getTemplatePackagePath() {
        // Produces "/<template system name>/relocation" in the theme file system, the folder of
        // the package that getTemplatePackage returns.
        return this._themeService.getThemeFileSystem().getPath(new StringBuilder().append('/').append(this._templateSystem.getName()).append('/').append("relocation").toString());
    }
    
	
	public IUser getAuthenticatedUser(final IHttpServiceCall call) {
		
		final IHttpAttributes attributes = call.getAttributes();
		
		// A user already resolved earlier in the same call is returned at once, so the
		// authentication services are asked at most once per successful call.
		IUser callUser = attributes.getCallAttributeAs("user", IUser.class);
		
		if (callUser != null) {
			return callUser;
		}
	
		ITicket callTicket;
		
		final List<IAuthnService> authnServices = call.getAuthnServices();
        // Services are tried in the order the call lists them; a null ticket, a ticket without a
        // user, or a RuntimeException (which is logged) moves on to the next service, and the
        // first authenticated user wins.
        for (final IAuthnService authnSvc : authnServices) {
            
            try {
                callTicket = authnSvc.getTicketFor(call);
                if (callTicket == null) {
                    // no ticket for this authn service.
                    continue;
                }
                callUser = callTicket.getAuthenticatedUser();
                if (callUser != null) {
                	// save user and ticket :
                    attributes.putCallAttribute("ticket", callTicket);
                    attributes.putCallAttribute("user", callUser);
                    return callUser;
                }

            }
            catch (RuntimeException e) {
                this.getHttpLogger().error("Failed to query {} for authenticated user.", authnSvc, e);
            }
        }	
		// Only reached when no service produced a user, so the result here is null.
		return callUser;
	}

	
	public ITicket getAuthenticatedTicket(final IHttpServiceCall call) {
		
		final IHttpAttributes attributes = call.getAttributes();
		ITicket ticket = attributes.getCallAttributeAs("ticket", ITicket.class);
		
		// When no ticket is stored yet, running the user lookup stores one as a side effect, and
		// the attribute is read again; if no user is found the result stays null.
		if (ticket == null && this.getAuthenticatedUser(call) != null) {
			ticket = attributes.getCallAttributeAs("ticket", ITicket.class);
		}
		return ticket;
	}

	public String selectHomeAddress(final IUser forUser) {
	
		// The address is "/" for every user, including null.
		return "/";
	}
	
    public boolean isWelcomeResetEnabled() {
        return this._enableWelcomeReset;
    }
    
    /* Services registration :  */
	private static final MethodType MT_CTOR_ACTIVATOR = MethodType.methodType(void.class, WebActivator.class);

	/**
	 * Services registration (one new instance per implementation type)
	 * 
	 * @param <T> service interface type
	 * @param interfaceType service interface type
     * @param serviceRanking service ranking
	 * @param serviceImplTypes service implementation types
	 */
	@SafeVarargs
	private final <T> void registerServices(final Class<T> interfaceType, final int serviceRanking, final Class<? extends T>... serviceImplTypes) {
		
		// An empty list of implementation types is treated as a caller error, not as a call that
		// does nothing.
		if (serviceImplTypes == null || serviceImplTypes.length == 0) {
			throw new IllegalArgumentException("undefined \"serviceImplTypes\" varargs parameter");
		}

		T service;
		
		for(final Class<? extends T> t : serviceImplTypes) {
			// create service :
			service = this.createService(interfaceType, t);

			// register this instance as service :
			this._serviceContext.register(interfaceType, service, serviceRanking);
		}
	}
	
	/**
	 * Finds the resource constructor through the captured lookup and invokes it with this
	 * activator; any Throwable, including one thrown inside the resource constructor, is wrapped
	 * in a RuntimeException that names the implementation class and the interface.
	 */
	private <T> T createService(final Class<T> interfaceType, final Class<? extends T> serviceImpl) {
		MethodHandle ctor;
		try {
				ctor = this._lookup.findConstructor(
						Objects.requireNonNull(serviceImpl, "serviceImpl"), 
			        	MT_CTOR_ACTIVATOR);

			// create instance :	        	
			return (T) ctor.invoke(this);
		}
		catch (Throwable t) {
			throw new RuntimeException(String.format("Failed to create %s : %s", serviceImpl.getName(), interfaceType.getSimpleName()), t);
		}
	}

    public ITrackingService getTrackingService() {
        return this._trackingService;
    }

    public IReportService getReportService() {
        return this._reportService;
    }
}
