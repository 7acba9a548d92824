/*
 * Implements the staff-side relocation operations over JDBC. Most public methods open their own
 * connection from the activator's DataSource, run hand-built SQL, and either map rows to task,
 * memo, expatriate, housing-search, home-settle and visit objects or write staff edits back.
 * Access rules live mostly in the SQL: for the SF profile queries run by id alone, while other
 * profiles are limited by a subquery on get_staff_expats for the user's id, and several writers
 * admit only the SF or CT profile. Several multi-statement writes run inside a DataTransaction at
 * repeatable-read and commit at the end. Most SQL and runtime failures are rewrapped as
 * FetchException, StoreException or ItemStoreException carrying the original message.
 */
package fr.alnetix.com.sofime.reloc.app.staff;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser.Profile;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSearch;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSettle;
import fr.alnetix.com.sofime.reloc.api.staff.IMemoDelegation;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.staff.ITaskTodo;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.com.sofime.reloc.app.expatriate.Expatriate;
import fr.alnetix.com.sofime.reloc.app.expatriate.ExpatriateService;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * @see IStaffService
 */
public final class StaffService implements IStaffService {
    
    /**
     * Single source of the DataSource, logger, ExpatriateService and tracking service. The
     * accessors below read through it on every call rather than caching what it returns.
     */
    private final AppActivator _activator;
    
    /**
     * Keeps the activator as given without a null check, so a null activator only fails later,
     * when a method first asks it for a connection or logger.
     */
    public StaffService(AppActivator activator) {
        this._activator = activator;
    }    
    
    /**
     * These package-private accessors each ask the activator anew on every call; callers in this
     * class never hold a DataSource or logger across methods.
     */
    AppActivator getActivator(){
        return _activator;
    }
    
    Logger getLogger() {
        return getActivator().getLogger();
    }
    
    DataSource getDataSource() {
        return getActivator().getDataSource();
    }    
    
    ExpatriateService getExpatService() {
        return getActivator().getExpatService();
    }
    
    /**
     * Returns the ids that the database function get_staff_expats yields for the user's id, read
     * through one prepared query. An empty result is replaced by the shared
     * DataAccess.EMPTY_INT_LIST; otherwise the list is sorted ascending, e.g. rows 42, 7, 19 give
     * [7, 19, 42]. Failures are logged with the user's principal and rethrown as FetchException.
     */
    @Override
    public TIntCollection fetchAccessibleExpatIds(IStaffUser user) throws FetchException {
    	// A null user is rejected before any connection is opened, so it surfaces as a bare
    	// NullPointerException rather than a FetchException.
    	Objects.requireNonNull(user, "user");
    	final TIntList ids = new TIntArrayList();
    	try(final Connection conn = getDataSource().getConnection();
    			final PreparedStatement stmt = conn.prepareStatement("select expat_id from get_staff_expats(?)")){
    		stmt.setInt(1, user.getId());
    		try(final ResultSet rset = stmt.executeQuery()){
    			while(rset.next()) {
    				ids.add(rset.getInt("expat_id"));
    			}
    		}
    	}catch(SQLException | RuntimeException e) {
    		getLogger().error("[{}] Failed to fetch accessible expat IDs.", user.getPrincipal(), e);
    		throw new FetchException(e.getMessage(), e);
    	}
    	// An empty result returns the shared DataAccess constant instead of this freshly built
    	// list.
    	if(ids.isEmpty()) return DataAccess.EMPTY_INT_LIST;
    	// A single id is already in order, so only lists of two or more are sorted.
    	if(ids.size() > 1) ids.sort();
    	return ids;
    }
    
    /**
     * Builds a map from expat id to the latest time, in epoch milliseconds, at which this staff
     * user recorded a check of that expat's details. PostgreSQL's distinct on (ref_expat) combined
     * with order by ctime desc keeps only the newest expat_checked_staff row per expat, e.g. rows
     * (5, 10:00) and (5, 11:00) yield one entry 5 -> 11:00 in ms. Expats never checked by this
     * user are absent from the map.
     */
    @Override
    public TIntLongMap fetchExpatDetailsLastChecked(IStaffUser user) throws FetchException {
    	// The 256 only presizes the hash table; the Trove map grows beyond it as entries are
    	// added.
    	final TIntLongHashMap map = new TIntLongHashMap(256);
   		try(final Connection conn = this.getDataSource().getConnection();
   				final PreparedStatement stmt = conn.prepareStatement("select\n" + 
   						"distinct on (ref_expat) ref_expat, ctime\n" + 
   						"from expat_checked_staff\n" + 
   						"where ref_staff = ?\n" + 
   						"order by ref_expat, ctime desc")){
   			// The user's null check runs inside the try, so a null user comes back as a
   			// FetchException wrapping the NullPointerException, not as a bare exception.
   			stmt.setInt(1, Objects.requireNonNull(user, "user").getId());
   			try(final ResultSet rset = stmt.executeQuery()){
   				while(rset.next()) {
   					// The stored timestamp goes through DataAccess.utc and DataAccess.msec to
   					// become the long value kept for that expat.
   					final long ctime = DataAccess.msec(DataAccess.utc(rset.getTimestamp("ctime")));
   					map.put(rset.getInt("ref_expat"), ctime);
   				}
   			}
   		}catch(SQLException | RuntimeException e) {
           throw new FetchException(e.getMessage(), e);
       }
   		return map;
    }
    
    /**
     * Records that a staff user checked an expat's details by inserting one expat_checked_staff
     * row; ctime is not bound here and is left to the database. Each call adds a new row, and
     * fetchExpatDetailsLastChecked later keeps only the newest per expat.
     */
    @Override
    public void expatDetailsChecked(IExpatriate expat, IStaffUser user) throws ItemStoreException {
    	try(final Connection conn = this.getDataSource().getConnection();
    			final PreparedStatement stmt = conn.prepareStatement("insert into expat_checked_staff (ref_expat, ref_staff) values (?, ?)")){
   			int index = 0;
   			// Both null checks run inside the try, so a null expat or user becomes an
   			// ItemStoreException wrapping the NullPointerException.
   			DataAccess.setKey(stmt, ++index, Objects.requireNonNull(expat, "expat"));
   			DataAccess.setKey(stmt, ++index, Objects.requireNonNull(user, "user"));
   			final int inserted = stmt.executeUpdate();
   			// Any row count other than exactly one is raised as an SQLException so it is wrapped
   			// the same way as a driver error.
   			if(inserted != 1) throw new SQLException("unexpected row count: " + inserted);
    	}catch(SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * Computes a last-modified stamp for the task-to-do data as the largest of max(mtime) over
     * expat_task, expat and task and of any last_deleted.deleted entry for those same tables,
     * never lower than a fixed floor. The SQL is generated from the table-name array, so adding a
     * name extends both the union of selects and the in-list. Errors are logged and the value
     * reached so far is returned instead of throwing.
     */
    @Override
    public long getTasksTodoLastModified() {
        final String[] tableNames = new String[]{"expat_task", "expat", "task"};
        final StringBuilder sql = new StringBuilder(256);
        for(String n: tableNames) {
            // The union all separator is written only between selects, so the first select has no
            // leading union.
            if(sql.length() > 0) sql.append("\nunion all\n");
            sql.append("select max(mtime) from ").append(n);
        }
        sql.append("\nunion all")
            .append("\nselect deleted from last_deleted where table_name in (");
        for(int i = 0; i < tableNames.length; i++) {
            if(i > 0) sql.append(',');
            // Names are emitted as PostgreSQL dollar-quoted literals, so for the three names the
            // tail reads in ($$expat_task$$,$$expat$$,$$task$$) without needing single quotes in
            // the Java string.
            sql.append("$$").append(tableNames[i]).append("$$");
        }
        sql.append(')');
        
        // lower bound, used when no table reports a later time
        long lastModified  = 1569888000000L;
        
        // select max(mtime) from ...
        try(final Connection conn = getDataSource().getConnection()){
            // A plain Statement is enough here because the query text has no parameters and is
            // built only from the fixed names above.
            try(final Statement stmt = conn.createStatement()){
                try(final ResultSet rset = stmt.executeQuery(sql.toString())){
                    while(rset.next()) {
                        // Each row is one table's max(mtime) or one deleted time; max over an
                        // empty table is null and is skipped so it cannot disturb the result.
                        final Timestamp ts = rset.getTimestamp(1);
                        // Math.max keeps the running largest value, e.g. with floor F and rows F+5
                        // and F+2 the result is F+5; rows below the floor never lower it.
                        if(ts != null) lastModified = Math.max(lastModified, DataAccess.msec(DataAccess.utc(ts)));
                    }
                }
            }
        }catch(SQLException | RuntimeException e) {
            // The error is only logged, so callers receive the floor, or a larger value already
            // read before the failure, and are never interrupted by this method.
            getLogger().error("Failed to get last-modified time", e);
        }
        return lastModified;
    }
    
    /**
     * @see #fetchMemoTasks(IStaffUser, boolean)
     */
    @Override
    public List<ITaskTodo> fetchTasksTodo(IStaffUser user, IExpatriate optionalExpatFilter, int optionalTaskIdFilter) throws FetchException {
        // Lists open expat tasks from expat_task_current joined to task, service and expat,
        // keeping only expats whose status is neither finished nor abandoned and whose customer is
        // not flagged as marketing. The where clause is assembled in pieces, so the bind order
        // below must follow it: the two user keys for non-SF profiles, then the optional expat
        // key, then the optional task id. Rows sort by deadline with missing deadlines last, then
        // task order, next task first, then id.
        Objects.requireNonNull(user, "user");    
        final List<ITaskTodo> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder(512)
            .append("select")
            .append("\netc.id, etc.ctime, etc.mtime, etc.ref_assignee, etc.ref_expat, etc.ref_customer, xp.cn as expat_cn, etc.ref_task, etc.is_next_task=1 as task_next, etc.deadline, etc.remarks, ")
            .append("\netc.automailoutbox, etc.visit_date, etc.visit_time, etc.visit_id, sc.service_code, ")
            .append("etc.ref_staff, tk.ref_visit_type ")
            .append("\nfrom expat_task_current etc")
            .append("\njoin task tk on etc.ref_task = tk.id")
            .append("\njoin service sc on etc.ref_service = sc.id")
            .append("\njoin expat xp on etc.ref_expat = xp.id")
            .append("\njoin expat_status xs on xp.ref_expat_status = xs.id and xs.is_finished_status is distinct from 1 and xs.is_abandonned_status is distinct from 1")
            .append("\nleft join customer c on xp.ref_customer = c.id");
        // The SF branch leaves a bare where for the shared marketing condition to complete; the
        // other branch ends its restriction with and for the same reason, so both produce valid
        // SQL.
        if(Profile.SF == user.getProfile()) {
            // SF profile: unfiltered
            sql.append("\nwhere ");
        }else {
            // other profiles: restricted to the staff's expats and services
            sql
                .append("\nwhere etc.ref_expat in (select expat_id from get_staff_expats(?))")
                .append("\nand tk.ref_service in (select distinct ref_service from expat_service where ref_staff = ? and ref_expat = etc.ref_expat)")
                .append(" and");
        }
        // is distinct from 1 also keeps rows where the flag is null, which includes expats whose
        // left-joined customer row is missing.
        sql.append("\n c.is_marketing is distinct from 1");
        // A null expat filter adds no clause and binds nothing.
        if(optionalExpatFilter != null) sql.append("\nand etc.ref_expat = ?");
        // A task id of zero or below means no task filter.
        if(optionalTaskIdFilter > 0) sql.append("\nand etc.ref_task = ?");
        sql.append("\norder by etc.deadline nulls last, etc.task_order, etc.is_next_task desc, etc.id");
        try(final Connection conn = getDataSource().getConnection()){
            try(final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)){
                int index = 0;
                // Binding mirrors the clause order: a non-SF user with both filters binds user,
                // user, expat, task id at indexes 1 to 4, while an SF user with only a task filter
                // binds the task id at index 1.
                if(Profile.SF != user.getProfile()) {
                    DataAccess.setKey(stmt, ++index, user);
                    DataAccess.setKey(stmt, ++index, user);
                }
                if(optionalExpatFilter != null) DataAccess.setKey(stmt, ++index, optionalExpatFilter);
                if(optionalTaskIdFilter > 0)    stmt.setInt(++index, optionalTaskIdFilter);
                try(final ResultSet row = stmt.executeQuery()){
                    while(row.next()) {
                        // TaskTodo is built positionally, so this argument order must match its
                        // constructor; ref_assignee comes before ref_customer and ref_expat here.
                        // Integer columns that are SQL NULL, such as a missing visit_id, arrive as
                        // 0 through getInt, as JDBC defines.
                        list.add(new TaskTodo(row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                            row.getInt("ref_assignee"), row.getInt("ref_customer"), row.getInt("ref_expat"),
                            row.getInt("ref_task"), row.getBoolean("task_next"), row.getString("expat_cn"), row.getString("remarks"),
                            row.getInt("automailoutbox"), row.getInt("visit_id"), DataAccess.getLocalDate(row, "visit_date"),
                            row.getString("visit_time"), DataAccess.getLocalDate(row, "deadline"), row.getString("service_code"),
                            row.getInt("ref_staff"), row.getInt("ref_visit_type")));
                    }
                }
            }
        }catch(SQLException | RuntimeException e) {
            throw new FetchException(e.getMessage(), e);
        }
        // An empty result is returned as the immutable Collections.emptyList() rather than the
        // working list.
        return list.isEmpty() ? Collections.emptyList() : list;
    }
    
    @Override
    public List<IMemoDelegation> fetchMemoDelegation(IStaffUser user) throws FetchException, AuthzException {
        // Only the SF profile may read delegations; any other profile gets an AuthzException
        // before SQL runs, and a null user fails with NullPointerException first.
        if(Profile.SF != Objects.requireNonNull(user, "user").getProfile())
            throw new AuthzException(user, "Denied: "+Profile.SF+" profile required");
        // For each non-archived SF or CT staff member, reads their accessible expat ids and the
        // ids of their non-archived free tasks as sorted SQL arrays, ordered by profile then staff
        // id.
        final String sql  = 
"select\n" + 
"u.id as staff_id,\n" + 
"array(select expat_id from get_staff_expats(u.id) order by expat_id) as expat_ids,\n" + 
"array(select id from task where is_free_task = 1 and ref_staff = u.id and is_archived is distinct from 1 order by id) as task_ids\n" + 
"from staff u\n" + 
"where u.is_archived is distinct from 1 and u.profile in ('SF','CT')\n" + 
"order by u.profile, u.id";
        final List<IMemoDelegation> list = new ArrayList<IMemoDelegation>();
        try(final Connection conn = getDataSource().getConnection()){
            try(final Statement stmt = DataAccess.createStatement(conn)){
                try(final ResultSet rset = stmt.executeQuery(sql)){
                    while(rset.next()) {
                        final int staffId  = rset.getInt("staff_id"), taskIds[];
                        final int[] expatIds = DataAccess.getIntArray(rset, "expat_ids");
                        // A null or zero-length task array skips the staff member, so every
                        // MemoDelegation returned carries at least one task id; the expat array is
                        // passed on as read.
                        if((taskIds = DataAccess.getIntArray(rset, "task_ids")) != null && taskIds.length > 0) {
                            list.add(new MemoDelegation(staffId, expatIds, taskIds));
                        }
                    }
                }
            }
        }catch(SQLException | RuntimeException e) {
            throw new FetchException(e.getMessage(), e);
        }
        // An empty result is returned as the immutable Collections.emptyList().
        return list.isEmpty() ? Collections.emptyList() : list;
    }
    
    @Override
    public List<IExpatriate> fetchMemoExpats(IStaffUser user) throws FetchException {
    	// Loads the expats available for memos: every expat for SF, otherwise those the user is
    	// assignee of or is linked to through an expat_service row. This rule reads ref_assignee
    	// and expat_service directly rather than calling get_staff_expats, and each row becomes an
    	// Expatriate bound to the ExpatriateService.
    	Objects.requireNonNull(user, "user");
    	
    	final ExpatriateService expatService = this.getExpatService();
    	// Computed once so that the SQL text and the parameter binding take the same branch.
    	final boolean isNotSf = Profile.SF != user.getProfile();
    	String sql = 
"select\n" + 
"xp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.ref_expat_status, xp.sn, xp.gn, xp.begins, xp.ends, xp.dt_arrival, xp.dt_tour, xp.ref_assignee, xp.locale\n" + 
"from expat xp";
    	if(isNotSf) {
    		// Both placeholders receive the same user key: one for the assignee test, one for the
    		// expat_service existence test.
    		sql += "\nwhere xp.ref_assignee = ?\n" + 
    				"or exists(select 1 from expat_service sv where sv.ref_expat = xp.id and sv.ref_staff = ?)";
    	}
    	final List<IExpatriate> list = new ArrayList<>(64);
    	try(final Connection conn = this.getDataSource().getConnection()){
    		try(final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)){
        		if(isNotSf) {
            		int index = 0;
            		DataAccess.setKey(stmt, ++index, user);
            		DataAccess.setKey(stmt, ++index, user);
        		}
        		try(final ResultSet row = stmt.executeQuery()){
        			while(row.next()) {
        				list.add(new Expatriate(expatService,
        						row.getInt("id"),
        						row.getTimestamp("ctime"),
        						row.getTimestamp("mtime"),
        						row.getInt("ref_customer"),
    							row.getInt("ref_expat_status"),
    							row.getString("sn"),
    							row.getString("gn"),
    							DataAccess.getLocalDate(row, "begins"),
    							DataAccess.getLocalDate(row, "ends"),
    							DataAccess.getLocalDate(row, "dt_arrival"),
    							DataAccess.getLocalDate(row, "dt_tour")));
        			}
        		}
    		}
    	}catch(SQLException | RuntimeException e){
    		throw new FetchException(e.getMessage(), e);
    	}
    	// An empty result is returned as the immutable Collections.emptyList().
    	return list.isEmpty() ? Collections.emptyList() : list;
    }
    
    /**
     * Selects a specific expatriate.
     * @implNote This method is implemented from {@link #fetchMemoExpats(IStaffUser) fetchMemoExpats(...)}.
     */
    @Override
    public IExpatriate fetchExpat(IStaffUser user, int expatId) throws FetchException {
    	// Loads every memo-visible expat and keeps the one with the given id, so the work grows
    	// with the user's whole list; an id outside that list yields null rather than an
    	// exception, which createMemo treats as a denial.
    	return this.fetchMemoExpats(user).stream().filter(xp -> xp.getId() == expatId).findFirst().orElse(null);
    }
    
    /**
     * @see #fetchTasksTodo(IStaffUser, IExpatriate, int)
     * @see #fetchExpat(IStaffUser, int)
     */
    @Override
    public List<IRelocationTask> fetchMemoTasks(IStaffUser user, boolean allFreeTasks) {
    	// With allFreeTasks only SF may ask, and receives every non-archived free task from
    	// ExpatriateService.listTasks; otherwise the same filter is narrowed to tasks whose staff
    	// id equals the user's id. In that second branch the null check sits inside the predicate
    	// after the free and archived tests, so a null user only fails once a free, non-archived
    	// task is examined.
    	if(allFreeTasks){
    		if(Profile.SF != Objects.requireNonNull(user, "user").getProfile())
    			throw new AuthzException(user, "fetch all free tasks: denied for "+user.getProfile()+" profile.");
    		// The AuthzException above is thrown even though this method declares no checked
    		// exceptions, since AuthzException is unchecked.
    		return this.getExpatService().listTasks(ts -> ts.isFreeTask() && !ts.isArchived());
    	}else{
    		return this.getExpatService().listTasks(ts -> ts.isFreeTask() && !ts.isArchived() && ts.getStaffId() == Objects.requireNonNull(user, "user").getId());
    	}
    }
    
    @Override
    public int createMemo(IStaffUser user, int staffId, int expatriateId, int taskId, LocalDate deadline, String remarks) throws StoreException, AuthzException {
    	// Both the user and its profile must be non-null; the profile is read once and reused for
    	// the staff choice and the task lookup.
    	final IStaffUser.Profile profile = Objects.requireNonNull(Objects.requireNonNull(user, "user").getProfile(), "profile");
    	if(profile == IStaffUser.Profile.SF) {
    		// SF: staff or no associated staff user.
    		if(staffId < 1) staffId = user.getId();
    	}else {
    		// CT: specified staff (Id) must be zero, or equal to the ID of the connected staff user.
    		if(staffId > 0) {
    			throw new AuthzException(user, "staff("+user.getId()+"): cannot add memo for staff("+staffId+")");
    		}else {
    			staffId = user.getId();
    		}
    	}
    	if(deadline == null) throw new StoreException("deadline undefined");
    	// Remarks are trimmed before storage, so "  call back  " is stored as "call back", while
    	// null or all-blank text is refused.
    	if(remarks == null || (remarks = remarks.trim()).isEmpty()) throw new StoreException("remarks undefined");
    	
    	IExpatriate memoExpat;
    	try{
        	// The expat must be among those fetchMemoExpats returns for this user; a lookup
        	// failure becomes a StoreException, an unknown id becomes null.
        	memoExpat = this.fetchExpat(user, expatriateId);
    	}catch(FetchException | RuntimeException e) {
    		throw new StoreException("cannot select expat("+expatriateId+")", e);
    	}
    	// SF users search all non-archived free tasks, other users only their own, so a non-SF
    	// user cannot attach another staff member's free task.
    	final IRelocationTask memoTask = this.fetchMemoTasks(user, profile == IStaffUser.Profile.SF).stream().filter(t -> t.getId() == taskId).findFirst().orElse(null);    	
    	// A missing expat or task leads to the AuthzException at the end rather than a store
    	// error. From here each SQL step opens its own connection and no shared transaction spans
    	// them.
    	if(memoExpat != null && memoTask != null) {
    		boolean isAbandonned = false;
        	try(final Connection conn = getDataSource().getConnection();
        			final PreparedStatement stmt = conn.prepareStatement("select is_abandonned_status from expat_status where id = (select ref_expat_status from expat where id = ?)")){
        		DataAccess.setKey(stmt, 1, expatriateId);
    			try(final ResultSet rset = stmt.executeQuery()){
    				// No matching status row leaves isAbandonned false, so the service link below
    				// is skipped.
    				if(rset.next()) isAbandonned = rset.getBoolean("is_abandonned_status");
    			}
        	}catch(SQLException | RuntimeException e){
        		throw new StoreException(e.getMessage(), e);
        	}
        	
        	// abandoned expat: attach the staff user to service 9
        	if(isAbandonned) {
        		try(final Connection conn = getDataSource().getConnection();
        				final PreparedStatement stmt = conn.prepareStatement("insert into expat_service (ref_expat,ref_staff,ref_service,task_created) values (?,?,9,1)")){
            		int index = 0;
            		DataAccess.setKey(stmt, ++index, expatriateId);
            		DataAccess.setKey(stmt, ++index, staffId);
            		stmt.executeUpdate();
        		}catch(SQLException | RuntimeException e){
        			throw new StoreException(e.getMessage(), e);
        		}
        	}
    	   
        	int generatedId = -1;
        	try(final Connection conn = getDataSource().getConnection();
        			final PreparedStatement stmt = conn.prepareStatement("insert into expat_task_current (ref_expat, ref_task, task_order, deadline, remarks, ref_service) values (?,?,(select task_order from task where id=?),?,?, ?)",
        					PreparedStatement.RETURN_GENERATED_KEYS)){
        		int index = 0;
        		DataAccess.setKey(stmt, ++index, memoExpat);
        		DataAccess.setKey(stmt, ++index, memoTask);
        		DataAccess.setKey(stmt, ++index, memoTask);
        		DataAccess.setDate(stmt, ++index, deadline);
        		stmt.setString(++index, remarks);
        		// The service comes from the chosen task, so the new row's ref_service matches the
        		// task's service.
        		DataAccess.setInt(stmt, ++index, memoTask.getServiceId());
        		
        		final int updateCount = stmt.executeUpdate();
        		if(updateCount == 1) generatedId = DataAccess.getGeneratedId(stmt);
        		// generatedId stays -1 unless exactly one row was inserted and a positive key was
        		// returned; otherwise the method fails with StoreException naming the insert
        		// count.
        		if(generatedId < 1) throw new StoreException("expat_task: insert "+updateCount+", failed to retrieve generated ID.");
        	}catch(SQLException | RuntimeException e){
        		throw new StoreException(e.getMessage(), e);
        	}
    	    	
    	    // Logged only after a successful insert with the id that is returned to the caller.
    	    getLogger().info("staff({}): created expat_task({})", user.getId(), generatedId);
    	    return generatedId;    	    
    	}else {
    		throw new AuthzException(user, "cannot select expat("+expatriateId+") with task("+taskId+")");
    	}
    }
    


    /**
     * Rewrites the remarks on every call, where a blank value clears them, with no auto action,
     * plus optional deadline and visit date or time changes, all through the shared updater.
     */
    @Override
    public void updateExpatTaskRemarks(IStaffUser user, ITaskTodo expatTask, LocalDate deadline, boolean doRemoveDeadline, String remarks,
            int visitId, LocalDate rdvDate, LocalTime rdvTime
            ) throws ItemStoreException, AuthzException {
        this.updateExpatTaskRemarksAndAutoAction(user, expatTask, deadline, doRemoveDeadline, remarks, true, visitId, rdvDate, rdvTime, null);
    }

    /**
     * Applies one expat_task edit in a repeatable-read transaction: first an update of remarks
     * and/or auto_action by id that must hit exactly one row, then either clearing or setting the
     * deadline, then optionally the linked expat_visit date and time; all commit together at the
     * end. The deadline statements only change rows whose value differs, so unchanged values log
     * nothing. Any failure, including the exactly-one-row checks, is rethrown as
     * ItemStoreException before commit is reached.
     */
    private void updateExpatTaskRemarksAndAutoAction(IStaffUser user, ITaskTodo expatTask, LocalDate deadline, boolean doRemoveDeadline,
        String remarks, boolean doUpdateRemarks, int visitId, LocalDate rdvDate, LocalTime rdvTime,
        String autoAction) throws ItemStoreException, AuthzException {
        // Trimmed-empty remarks become null, so "   " clears the column instead of storing blanks;
        // null stays null.
        if(remarks != null && (remarks = remarks.trim()).isEmpty()) remarks = null;
        // Setting and removing the deadline in one call is refused; passing null with
        // doRemoveDeadline false leaves the deadline untouched.
        if(doRemoveDeadline && deadline != null) throw new UnsupportedOperationException("cannot set & delete deadline simultaneously");
        // At least one of remarks or auto action must be written, otherwise the update would have
        // an empty set clause.
        if(autoAction == null && !doUpdateRemarks) throw new UnsupportedOperationException("bad parameter combination");
        boolean addedSetToken = false;
        final StringBuilder sql = new StringBuilder(256).append("update expat_task\n");
        if(doUpdateRemarks) {
            addedSetToken = true;
            sql.append("set remarks = ?");
        }
        // The comma is added only when remarks already opened the set clause, e.g. remarks plus
        // DONE gives set remarks = ?, auto_action = ?, while auto action alone gives set
        // auto_action = ?.
        if(autoAction != null) {
            if(addedSetToken) {
                sql.append(',');
            }else {
                addedSetToken = true;
                sql.append("set");
            }
            sql.append(" auto_action = ?");
        }
        sql.append("\nwhere id = ?");
        try(final Connection conn = this.getDataSource().getConnection()){
            try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                try(final PreparedStatement stmt = conn.prepareStatement(sql.toString())){
                    int index = 0;
                    // Indexes follow the set clause: remarks if written, auto action if given,
                    // then the task key last.
                    if(doUpdateRemarks) stmt.setString(++index, remarks);
                    if(autoAction != null) stmt.setString(++index, autoAction);
                    DataAccess.setKey(stmt, ++index, expatTask);
                    final int updated = stmt.executeUpdate();
                    if(updated != 1) throw new SQLException("unexpected update count: "+updated);
                }
                if(doRemoveDeadline){
                    // The deadline is not null guard makes a repeat removal match zero rows, so
                    // the info log fires only on an actual removal.
                    try(final PreparedStatement stmt = conn.prepareStatement("update expat_task set deadline = null where id = ? and deadline is not null")){
                        DataAccess.setKey(stmt, 1, expatTask);
                        if(stmt.executeUpdate() == 1){
                            getLogger().info("staff({}): updated expat_task({}); removed deadline.", user.getId(), expatTask.getId());
                        }
                    }
                }else if(deadline != null){
                    // The deadline is bound twice, as the new value and in the is distinct from
                    // test that skips rows already holding it.
                    try(final PreparedStatement stmt = conn.prepareStatement("update expat_task set deadline = ? where id = ? and deadline is distinct from ?")){
                        int index = 0;
                        DataAccess.setDate(stmt, ++index, deadline);
                        DataAccess.setKey(stmt, ++index, expatTask);
                        DataAccess.setDate(stmt, ++index, deadline);
                        if(stmt.executeUpdate() == 1) {
                            getLogger().info("staff({}): updated expat_task({}); set deadline to {}.", user.getId(), expatTask.getId(), deadline);
                        }
                    }
                }
                // The visit is touched only with a positive visitId and at least one of date or
                // time; e.g. only rdvTime gives update expat_visit set visit_time = ? where id =
                // ?.
                if(visitId > 0 && (rdvDate != null || rdvTime != null)){
                    final StringBuilder sqlvisit = new StringBuilder(256).append("update expat_visit set ");
                    if(rdvDate != null) sqlvisit.append("visit_date = ?");
                    if(rdvTime != null) {
                        if(rdvDate != null) sqlvisit.append(", ");
                        sqlvisit.append("visit_time = ?");
                    }
                    sqlvisit.append(" where id = ?");
                    try (final PreparedStatement stmt = conn.prepareStatement(sqlvisit.toString())) {
                        int index = 0;
                        if(rdvDate != null) DataAccess.setDate(stmt, ++index, rdvDate);
                        if(rdvTime != null) DataAccess.setTime(stmt, ++index, rdvTime);
                        DataAccess.setInt(stmt, ++index, visitId);
                        final int updated = stmt.executeUpdate();
                        // Unlike the deadline statements, the visit update must match exactly one
                        // row, otherwise the whole edit fails before commit.
                        if (updated != 1){
                            throw new SQLException("unexpected update count: " + updated);
                        }
                    }
                }
                // Reached only when every statement above succeeded.
                tx.commit();
            }
        }catch(SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }
        // The message is composed after commit from the values as passed, including the trimmed
        // remarks; only its two leading placeholders are filled by the logger with user and task
        // ids.
        String logTemp= "staff({}): updated expat_task({}) ".concat(String.valueOf(remarks)).concat(", specialDebugLogs :").concat(", deadline: ").concat(deadline+"")
            .concat(", rdvDate : ").concat(rdvDate+"")
            .concat(", rdvTime : ").concat(rdvTime+"")
            .concat(", visitId : ").concat(visitId+"")
            .concat(", autoAction : ").concat(autoAction+", ").concat(doUpdateRemarks? " update remarks is true" : " update remarks is false");

        getLogger().info(logTemp, user.getId(), expatTask.getId());
    }
    
    /**
     * Same update path with auto_action DONE; doUpdateRemarks false keeps the stored remarks, true
     * rewrites them as in updateExpatTaskRemarks.
     */
    @Override
    public void expatTaskDone(IStaffUser user, ITaskTodo expatTask, LocalDate deadline, boolean doRemoveDeadline, String remarks,
        boolean doUpdateRemarks, int visitId, LocalDate rdvDate, LocalTime rdvTime) throws ItemStoreException, AuthzException {
        this.updateExpatTaskRemarksAndAutoAction(user, expatTask, deadline, doRemoveDeadline, remarks, doUpdateRemarks, visitId, rdvDate, rdvTime, "DONE");
    }

    /**
     * Same update path with auto_action NA; remarks, deadline and visit handling are identical to
     * expatTaskDone.
     */
    @Override
    public void expatTaskNA(IStaffUser user, ITaskTodo expatTask, LocalDate deadline, boolean doRemoveDeadline, String remarks,
        boolean doUpdateRemarks, int visitId, LocalDate rdvDate, LocalTime rdvTime) throws ItemStoreException, AuthzException {
        this.updateExpatTaskRemarksAndAutoAction(user, expatTask, deadline, doRemoveDeadline, remarks, doUpdateRemarks, visitId, rdvDate, rdvTime, "NA");
    }
    
    /**
     * Overwrites address, city and postcode of one expat_visit, binding each value twice so the
     * row is written only when at least one of the three differs. The update count is not read, so
     * an unknown id or unchanged values give zero rows and no error.
     */
    @Override
    public void updateVisitAddress(IStaffUser user, int visitId, String address, String city, String postcode) throws ItemStoreException, AuthzException {
        final String sql = 
"update\n" +
"expat_visit set address = ?, city = ?, postcode = ?\n" +
"where id = ? and (\n" +
" address is distinct from ? or city is distinct from ? or postcode is distinct from ?\n" +
")";
        try(final Connection conn = getDataSource().getConnection()){
            try(final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)){
                int index = 0;
                stmt.setString(++index, address);
                stmt.setString(++index, city);
                stmt.setString(++index, postcode);
                stmt.setInt(++index, visitId);
                stmt.setString(++index, address);
                stmt.setString(++index, city);
                stmt.setString(++index, postcode);
                stmt.executeUpdate();
            }
        }catch(SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * verifyVisitUpdate first admits only SF or CT users and a positive visit id; the supplier is
     * then set only when it differs, with supplierId bound through DataAccess.setKey both as the
     * new value and in the comparison.
     */
    @Override
    public void updateVisitSupplier(IStaffUser user, int visitId, int supplierId) throws ItemStoreException, AuthzException {
        verifyVisitUpdate(user, visitId);
        final String sql = 
"update\n" +
"expat_visit set ref_supplier = ?\n" +
"where id = ? and ref_supplier is distinct from ?";
        try(final Connection conn = getDataSource().getConnection()){
            try(final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)){
                int index = 0;
                DataAccess.setKey(stmt, ++index, supplierId);
                DataAccess.setKey(stmt, ++index, visitId);
                DataAccess.setKey(stmt, ++index, supplierId);
                stmt.executeUpdate();
            }
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * Same profile and id check as the other visit writers; remarks are bound twice, so an
     * identical value changes no row. The update count is not read.
     */
    @Override
    public void updateVisitRemarks(IStaffUser user, int visitId, String remarks) throws ItemStoreException, AuthzException {
        verifyVisitUpdate(user, visitId);
        final String sql = 
"update\n" +
"expat_visit set remarks = ?\n" +
"where id = ? and remarks is distinct from ?";
        try(final Connection conn = getDataSource().getConnection()){
            try(final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)){
                int index = 0;
                stmt.setString(++index, remarks);
                stmt.setInt(++index, visitId);
                stmt.setString(++index, remarks);
                stmt.executeUpdate();
            }
        }catch(SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    

    @Override
    public void updateVisitTime(IStaffUser user, int visitId, LocalDate date, LocalTime time)
            throws ItemStoreException, AuthzException {
        // Sets a visit's date and time and, when its visit type is flagged to override expat
        // dates, copies the same date onto those expat columns. The type's six overrides_* flags
        // select among dt_end_visa, dt_end_visa_spouse, dt_end_res_permit,
        // dt_end_res_permit_spouse, dt_consulate and dt_prefecture. Both updates share one
        // connection without an explicit transaction.
        verifyVisitUpdate(user, visitId);
        // get the visit type
        StringBuilder sqlQuery = new StringBuilder(
                "select overrides_dt_visa, overrides_dt_end_visa_spouse, overrides_dt_end_res_permit, " +
                        "overrides_dt_end_res_permit_spouse, overrides_dt_consulate, overrides_dt_prefecture from visit_type")
                .append("\n where id = (select ref_type from expat_visit where id = ?)");

        try (final Connection conn = getDataSource().getConnection()) {
            try (final PreparedStatement stmtQuery = DataAccess.prepareStatement(conn, sqlQuery)) {
                int index = 0;
                DataAccess.setInt(stmtQuery, ++index, visitId);
                try (final ResultSet rset = stmtQuery.executeQuery()) {
                    // No visit-type row, for an unknown visit or one without a type, skips the
                    // expat update while the visit update below still runs.
                    if (rset.next()) {
                        boolean doUpdate = false;
                        // update expat if necessary
                        StringBuilder sqlExpat = new StringBuilder(
                                "update expat set");
                        // Note that the overrides_dt_visa flag drives the dt_end_visa column; the
                        // other five flags map to columns of matching names.
                        if (rset.getBoolean("overrides_dt_visa")) {
                            // doUpdate doubles as a comma guard, so only the second and later
                            // selected columns are prefixed with a comma.
                            sqlExpat.append(doUpdate ? "," : "").append("\n dt_end_visa = ?");
                            doUpdate = true;
                        }
                        if (rset.getBoolean("overrides_dt_end_visa_spouse")) {
                            sqlExpat.append(doUpdate ? "," : "").append("\n dt_end_visa_spouse = ?");
                            doUpdate = true;
                        }
                        if (rset.getBoolean("overrides_dt_end_res_permit")) {
                            sqlExpat.append(doUpdate ? "," : "").append("\n dt_end_res_permit = ?");
                            doUpdate = true;
                        }
                        if (rset.getBoolean("overrides_dt_end_res_permit_spouse")) {
                            sqlExpat.append(doUpdate ? "," : "").append("\n dt_end_res_permit_spouse = ?");
                            doUpdate = true;
                        }
                        if (rset.getBoolean("overrides_dt_consulate")) {
                            sqlExpat.append(doUpdate ? "," : "").append("\n dt_consulate = ?");
                            doUpdate = true;
                        }
                        if (rset.getBoolean("overrides_dt_prefecture")) {
                            sqlExpat.append(doUpdate ? "," : "").append("\n dt_prefecture = ?");
                            doUpdate = true;
                        }
                        sqlExpat.append("\n where id = (select ref_expat from expat_visit where id = ?)");
                        // With no flag set the expat statement is never prepared, since its set
                        // clause would be empty.
                        if(doUpdate) {
                            try (final PreparedStatement stmtExpat = DataAccess.prepareStatement(conn, sqlExpat)) {
                                index = 0;
                                // Every placeholder except the final visit id is a date, so the
                                // count of ? minus one gives how many times to bind the date, e.g.
                                // two flagged columns give three ?, the date at 1 and 2 and
                                // visitId at 3.
                                final long dateCount = sqlExpat.chars().filter(c -> c == '?').count() - 1;
                                while(index < dateCount) DataAccess.setDate(stmtExpat, ++index, date);
                                DataAccess.setInt(stmtExpat, ++index, visitId);
                                stmtExpat.executeUpdate();
                                getLogger().info("[{}] expat({}): set date, time ({}, {}): {} row(s) updated.",
                                        user.getPrincipal(), visitId, date, time);
                            }
                        }
                    }
                }
                // The visit row changes only if the date or the time differs; both values are
                // bound twice to allow that test.
                final String sql =
                        "update\n" +
                                "expat_visit set visit_date = ?, visit_time = ?\n" +
                                "where id = ? and (visit_date is distinct from ? or visit_time is distinct from ?)";
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
                    index = 0;
                    DataAccess.setDate(stmt, ++index, date);
                    DataAccess.setTime(stmt, ++index, time);
                    DataAccess.setKey(stmt, ++index, visitId);
                    DataAccess.setDate(stmt, ++index, date);
                    DataAccess.setTime(stmt, ++index, time);
                    final int updateCount = stmt.executeUpdate();
                    getLogger().info("[{}] expat_visit({}): set date, time ({}, {}): {} row(s) updated.",
                            user.getPrincipal(), visitId, date, time, updateCount);
                }
            }
        } catch (SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * Admits only SF and CT profiles and a positive visit id; a null user throws
     * NullPointerException, and a null profile fails the profile test with AuthzException.
     */
    private static void verifyVisitUpdate(IStaffUser user, int visitId) {
        final Profile profile = Objects.requireNonNull(user, "user").getProfile();
        if(profile != Profile.SF && profile != Profile.CT) throw new AuthzException(user, "unauthorized profile: "+profile);
        if(visitId < 1) throw new IllegalArgumentException("visitId: "+visitId);
    }
    
    /**
     * Adds a positive placeId requirement on top of the visit checks.
     */
    private static void verifyVisitPlaceUpdate(IStaffUser user, int visitId, int placeId) {
        verifyVisitUpdate(user, visitId);
        if(placeId <1) throw new IllegalArgumentException("placeId: "+placeId);
    }
    
    @Override
    public void updateVisitPlaceTime(IStaffUser user, int visitId, int placeId, LocalTime time)
            throws ItemStoreException, AuthzException {
        // Validation runs before any connection is opened, and a null time throws
        // NullPointerException there too.
        verifyVisitPlaceUpdate(user, visitId, placeId);
        // java.sql.Time.valueOf keeps hours, minutes and seconds of the LocalTime.
        final Time placeTime = Time.valueOf(Objects.requireNonNull(time, "time"));
        
        try(final Connection conn = this.getDataSource().getConnection()){
            // Both ref_expat_visit and id must match, so a place belonging to another visit is not
            // changed; the time is bound twice so an identical value matches no row.
            try(final PreparedStatement stmt = conn.prepareStatement("update expat_visit_place set place_time = ? where place_time is distinct from ? and ref_expat_visit = ? and id = ?")){
                int index = 0;
                stmt.setTime(++index, placeTime);
                stmt.setTime(++index, placeTime);
                stmt.setInt(++index, visitId);
                stmt.setInt(++index, placeId);
                stmt.executeUpdate();
            }
        }catch(SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }        
    }
    
    /************************************************************************************************
     * section:
     * housing.search..
     ***********************************************************************************************/
    
    /**
     * Selects the housing search information of the specified expatriate.
     * Access is denied when no accessible expatriate matches.
     */
    @Override
    public IHomeSearch fetchExpatHomeSearch(IStaffUser user, int expatId) throws FetchException, AuthzException {
        // A null user is refused as an AuthzException carrying a NullPointerException cause, not
        // thrown bare.
        if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
        String sql;
        // The two query texts differ only in the final where: SF reads any expat by id, while
        // other profiles must also find the id in get_staff_expats for their user id, bound as
        // parameter 2.
        if(user.getProfile() == Profile.SF) {
            sql =
                "select\n" + 
                "x.id, x.ctime, x.mtime,\n" +
                "x.housingsearch_yearlyincome, x.housingsearch_budget, x.housingsearch_company_budget, x.housingsearch_grant,\n" +
                "x.housingsearch_temp_budget, x.housingsearch_temp_duration, x.tempoexpensessetlement,\n" +
                "x.has_trial_period=1 as trial_period, x.ref_expat_rent_mode, x.ref_agency_paid_by, x.housingsearch_remarks,\n" +
                "x.dt_tour as dt_tour, x.dt_end_temp, x.is_archived=1 as archived\n" +
                "from expat x\n" +
                "where x.id = ? ";
        }else {
            // other profiles: restricted to the staff's expats
            sql =
                "select\n" + 
                "x.id, x.ctime, x.mtime,\n" +
                "x.housingsearch_yearlyincome, x.housingsearch_budget, x.housingsearch_company_budget, x.housingsearch_grant,\n" +
                "x.housingsearch_temp_budget, x.housingsearch_temp_duration, x.tempoexpensessetlement,\n" +
                "x.has_trial_period=1 as trial_period, x.ref_expat_rent_mode, x.ref_agency_paid_by, x.housingsearch_remarks,\n" +
                "x.dt_tour as dt_tour, x.dt_end_temp, x.is_archived=1 as archived\n" +
                "from expat x\n" +
                "where x.id = ? and x.id in (select expat_id from get_staff_expats(?))";
        }
        try(final Connection conn = this.getDataSource().getConnection();
                final PreparedStatement stmt = conn.prepareStatement(sql)){
            stmt.setInt(1, expatId);
            if(user.getProfile() != Profile.SF) stmt.setInt(2, user.getId());
            try(final ResultSet row = stmt.executeQuery()){
                if(row.next()) {
                    // Only the first row is used; the =1 expressions arrive as booleans, and
                    // getBoolean gives false for SQL NULL. With no row, whether the id is unknown
                    // or not accessible, control falls through to the AuthzException at the end,
                    // so both cases look the same to callers.
                    return new ExpatHomeSearch(
                            row.getInt("id"),
                            row.getTimestamp("ctime"),
                        row.getTimestamp("mtime"),
                        row.getBigDecimal("housingsearch_yearlyincome"),
                        row.getBigDecimal("housingsearch_budget"),
                        row.getBigDecimal("housingsearch_company_budget"),
                        row.getBigDecimal("housingsearch_grant"),
                        row.getBoolean("trial_period"),
                        row.getInt("ref_expat_rent_mode"),
                        row.getInt("ref_agency_paid_by"),
                        row.getString("housingsearch_remarks"),
                        row.getBigDecimal("housingsearch_temp_budget"),
                        row.getString("housingsearch_temp_duration"),
                        row.getString("tempoexpensessetlement"),
                        row.getBoolean("archived"),
                        DataAccess.getLocalDate(row, "dt_tour"),
                        DataAccess.getLocalDate(row, "dt_end_temp")
                        );
                }
            }
        }catch(SQLException | RuntimeException e) {
            throw new FetchException(e.getMessage(), e);
        }        
        throw new AuthzException(user, "denied");
    }

    @Override
    public int upsertExpatVisitWithOverride(IStaffUser user, LocalDate date, String columnName, int expatId) {
    int updateCount = 0;
    // Ensures the expat has a visit of the visit type with the highest id among those whose given
    // overrides_* column equals 1, dated with the given date: an existing visit of that type is
    // re-dated, otherwise one is inserted with that type's label as subject. Only SF and CT
    // profiles pass, and SQL errors come back as an unchecked RuntimeException.
    if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
    final Profile profile = user.getProfile();
    if(profile != Profile.SF && profile != Profile.CT) throw new AuthzException(null, "denied: "+profile);
    // the column name is written into the SQL text: accept plain identifiers only
    if(!String.valueOf(columnName).matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("columnName: "+columnName);
    try(final Connection conn = this.getDataSource().getConnection()){
        final StringBuilder sqlCheck = new StringBuilder(
            "select")
            .append("\n id from expat_visit" +
            " where ref_expat = ? and ref_type = (select max(id) from visit_type where ")
            .append(columnName)
            .append("\n = 1 ) ");
        try (final PreparedStatement stmtCheck = conn.prepareStatement(sqlCheck.toString())) {
            int index = 0;
            stmtCheck.setInt(++index, expatId);
            try (ResultSet rset = stmtCheck.executeQuery()) {
                // Only the first row the check query returns is re-dated; the query has no order
                // by.
                if(rset.next()) {
                    final int id = rset.getInt("id");
                    final StringBuilder sqlUpdate = new StringBuilder("update expat_visit set ")
                        .append("\n visit_date = ? where id = ?");
                    try (final PreparedStatement stmtUpdate = conn.prepareStatement(sqlUpdate.toString())) {
                        index = 0;
                        DataAccess.setDate(stmtUpdate, ++index, date);
                        stmtUpdate.setInt(++index, id);
                        stmtUpdate.executeUpdate();
                    }
                } else {
                    // The type and subject come from the same max(id) and max(label) subqueries
                    // over the column; when no visit_type has it set both subqueries yield null.
                    final StringBuilder sqlInsert = new StringBuilder(
                        "insert into expat_visit ")
                        .append("\n (visit_date, ref_expat, ref_type, subject) " +
                            "values (?,?,(select max(id) from visit_type where ")
                        .append(columnName)
                        .append("\n = 1 ), (select max(label) from visit_type where ")
                        .append(columnName)
                        .append("\n = 1 ))");
                    try (final PreparedStatement stmtInsert = conn.prepareStatement(sqlInsert.toString())) {
                        index = 0;
                        DataAccess.setDate(stmtInsert, ++index, date);
                        stmtInsert.setInt(++index, expatId);
                        stmtInsert.executeUpdate();
                    }
                }
            }
        }
    } catch(SQLException e){
        throw new RuntimeException(e);
    }
    return updateCount;
}
   
    /**
     * Updates expat table: save housing search information from staff profile.
     * @param user user updating housing search
     * @param expatId expatriate to update
     * @param trialPeriod asserts if expat has a trial period
     * @param yearlyIncome annual income
     * @param budget budget
     * @param companyBudget company budget
     * @param grant grant
     * @param rentModeId rent mode reference
     * @param agencyPaidById who paid the agency fees
     * @param remarks
     * @param temporaryHomeBudget budget for temporary home
     * @param temporaryHomeDuration estimated duration
     * @param temporaryHomeExpenses temporary home expenses settlement
     * @param housingSearchFurniture
     * @param housingSearchNofurniture
     * @param housingSearchParisCenter
     * @param housingSearchParisNorth
     * @param housingSearchParisSouth
     * @param housingSearchParisWest
     * @param housingSearchParisEast
     * @param housingSearchSuburbWest
     * @param housingSearchNeuillyBoulogne
     * @param housingSearchOtherSuburbs
     * @param visitDate tour date
     * @param dateEndOfTemporaryHome date where the temporary home ends
     * @param tempHousing true if the temporary housing fields are to be updated
     * @throws ItemStoreException
     * @throws AuthzException
     */
    @Override
    public void updateExpatHomeSearchForSF(IStaffUser user, int expatId, boolean trialPeriod,
        BigDecimal yearlyIncome, BigDecimal budget,
        BigDecimal companyBudget, BigDecimal grant, int rentModeId, int agencyPaidById, 
        String remarks, BigDecimal temporaryHomeBudget, String temporaryHomeDuration, String temporaryHomeExpenses,
        int housingSearchFurniture, int housingSearchNofurniture, int housingSearchParisCenter, int housingSearchParisNorth,
        int housingSearchParisSouth, int housingSearchParisWest, int housingSearchParisEast, int housingSearchSuburbWest,
        int housingSearchNeuillyBoulogne, int housingSearchOtherSuburbs, LocalDate visitDate,
        LocalDate dateEndOfTemporaryHome, boolean tempHousing) throws ItemStoreException, AuthzException {
        // SF and CT may both call; for CT the get_staff_expats restriction is appended to the
        // where clause, while SF updates any expat by id. The expat row must change exactly once;
        // then the temporary-end visit is upserted through upsertExpatVisitWithOverride, which
        // opens its own connection, and the tour visit is upserted inline on this connection with
        // visitDate.
        if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
        final Profile profile = user.getProfile();
        if(profile != Profile.SF && profile != Profile.CT) throw new AuthzException(null, "denied: "+profile);
        
        // The temporary-housing block appears only when tempHousing is true, and binding must skip
        // the same four values: the expat id lands at index 19 without it and at 23 with it.
        String sql =
            "update expat set\n" +
            "housingsearch_yearlyincome = ?, housingsearch_budget= ?, housingsearch_company_budget = ?, housingsearch_grant = ?,\n" +
            "has_trial_period = ?, ref_expat_rent_mode = ?, ref_agency_paid_by = ?, housingsearch_remarks = ?,"
            + (tempHousing
            ? "\nhousingsearch_temp_budget= ?, housingsearch_temp_duration= ?, tempoexpensessetlement= ?, dt_end_temp= ?, "
            :"")
            + "\nhousingsearch_furnished= ?, housingsearch_unfurnished= ?,\n" +
            "housingsearch_pariscenter= ?, housingsearch_parisnorth= ?, housingsearch_parissouth= ?, housingsearch_pariswest= ?, housingsearch_pariseast= ?, housingsearch_suburbwest= ?,\n" +
            "housingsearch_neuillyboulogne= ?, housingsearch_suburbother= ? \n" +
            "where id = ? ";

        // A CT user's key is bound after the expat id, as the last parameter (20 or 24).
        if(profile == Profile.CT) {
            sql += "and id in (select expat_id from get_staff_expats(?))";
        }

        try(final Connection conn = this.getDataSource().getConnection()){
            try(final PreparedStatement stmt = conn.prepareStatement(sql)){
                int index = 0;
                stmt.setBigDecimal(++index, yearlyIncome);
                stmt.setBigDecimal(++index, budget);
                stmt.setBigDecimal(++index, companyBudget);
                stmt.setBigDecimal(++index, grant);
                // Booleans are stored as 1 or 0, matching the =1 tests used when the values are
                // read back.
                stmt.setInt(++index, trialPeriod ? 1 : 0);
                DataAccess.setKey(stmt, ++index, rentModeId);
                DataAccess.setKey(stmt, ++index, agencyPaidById);
                stmt.setString(++index, remarks);
                if(tempHousing){
                    stmt.setBigDecimal(++index, temporaryHomeBudget);
                    stmt.setString(++index, temporaryHomeDuration);
                    stmt.setString(++index, temporaryHomeExpenses);
                    DataAccess.setDate(stmt, ++index, dateEndOfTemporaryHome);
                }

                stmt.setInt(++index, housingSearchFurniture);
                stmt.setInt(++index, housingSearchNofurniture);

                stmt.setInt(++index, housingSearchParisCenter);
                stmt.setInt(++index, housingSearchParisNorth);
                stmt.setInt(++index, housingSearchParisSouth);
                stmt.setInt(++index, housingSearchParisWest);
                stmt.setInt(++index, housingSearchParisEast);
                stmt.setInt(++index, housingSearchSuburbWest);
                stmt.setInt(++index, housingSearchNeuillyBoulogne);
                stmt.setInt(++index, housingSearchOtherSuburbs);

                DataAccess.setKey(stmt, ++index, expatId);
                if(profile == Profile.CT) DataAccess.setKey(stmt, ++index, user);
                final int updated = stmt.executeUpdate();
                // Zero rows means an unknown expat or, for CT, one outside the user's expats;
                // either way the method fails before any visit is written.
                if(updated != 1) throw new SQLException("expat("+expatId+"): bad update count: "+updated);
                if (tempHousing) {
                    // Runs only with tempHousing, dating the visit of the overrides_dt_end_temp
                    // type with the temporary-home end date.
                    upsertExpatVisitWithOverride(user, dateEndOfTemporaryHome, "overrides_dt_end_temp", expatId);
                }
                final StringBuilder sqlCheck = new StringBuilder(
                    "select")
                        .append("\n id from expat_visit" +
                            " where ref_expat = ? and ref_type = (select max(id) from visit_type where overrides_dt_tour = 1 ) ");
                // The tour visit is located through the visit type with the highest id having
                // overrides_dt_tour = 1; the same lookup supplies the insert's type and subject,
                // mirroring upsertExpatVisitWithOverride with a fixed column.
                try (final PreparedStatement stmtCheck = conn.prepareStatement(sqlCheck.toString())) {
                    index = 0;
                    stmtCheck.setInt(++index, expatId);
                    try (ResultSet rset = stmtCheck.executeQuery()) {
                        if(rset.next()) {
                            final int id = rset.getInt("id");
                            final StringBuilder sqlUpdate = new StringBuilder("update expat_visit set ")
                                .append("\n visit_date = ? where id = ?");
                            try (final PreparedStatement stmtUpdate = conn.prepareStatement(sqlUpdate.toString())) {
                                index = 0;
                                DataAccess.setDate(stmtUpdate, ++index, visitDate);
                                stmtUpdate.setInt(++index, id);
                                stmtUpdate.executeUpdate();
                            }
                        } else {
                            final StringBuilder sqlInsert = new StringBuilder(
                                "insert into expat_visit ")
                                .append("\n (visit_date, ref_expat, ref_type, subject) values (?,?,(select max(id) from visit_type where overrides_dt_tour = 1 ), (select max(label) from visit_type where overrides_dt_tour = 1 ))");
                            try (final PreparedStatement stmtInsert = conn.prepareStatement(sqlInsert.toString())) {
                                index = 0;
                                DataAccess.setDate(stmtInsert, ++index, visitDate);
                                stmtInsert.setInt(++index, expatId);
                                stmtInsert.executeUpdate();
                            }
                        }
                    }
                }
                getLogger().info("expat({}): updated by {}.", expatId, user.getPrincipal());
            }
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }


    /**
     * Updates expat table: save housing search information from customer user's profile.
     * @param user user updating housing search
     * @param expatId expatriate to update
     * @param trialPeriod asserts if expat has a trial period
     * @param housingSearchFurniture
     * @param housingSearchNofurniture
     * @param housingSearchParisCenter
     * @param housingSearchParisNorth
     * @param housingSearchParisSouth
     * @param housingSearchParisWest
     * @param housingSearchParisEast
     * @param housingSearchSuburbWest
     * @param housingSearchNeuillyBoulogne
     * @param housingSearchOtherSuburbs
     * @param visitDate tour date
     * @param dateEndOfTemporaryHome date where the temporary home ends
     * @throws ItemStoreException
     * @throws AuthzException
     */
    @Override
    public void updateExpatHomeSearchForCT(IStaffUser user, int expatId, boolean trialPeriod,
        int housingSearchFurniture, int housingSearchNofurniture, int housingSearchParisCenter, int housingSearchParisNorth,
        int housingSearchParisSouth, int housingSearchParisWest, int housingSearchParisEast, int housingSearchSuburbWest,
        int housingSearchNeuillyBoulogne, int housingSearchOtherSuburbs, LocalDate visitDate,
        LocalDate dateEndOfTemporaryHome) throws ItemStoreException, AuthzException {
        // Writes trial period, furnishing and area choices and dt_end_temp for an expat found in
        // the user's get_staff_expats set; the restriction applies to SF callers as well, so even
        // SF needs the expat among its own. Exactly one row must change.
        if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
        final Profile profile = user.getProfile();
        if(profile != Profile.SF && profile != Profile.CT) throw new AuthzException(null, "denied: "+profile);
        
        String sql =
            "update expat set\n" +
            "has_trial_period = ?, \n" +
            "housingsearch_furnished= ?, housingsearch_unfurnished= ?,\n" +
            "housingsearch_pariscenter= ?, housingsearch_parisnorth= ?, housingsearch_parissouth= ?, housingsearch_pariswest= ?, housingsearch_pariseast= ?, housingsearch_suburbwest= ?,\n" +
            "housingsearch_neuillyboulogne= ?, housingsearch_suburbother= ?, dt_end_temp= ? \n" +
            "where id = ? and id in (select expat_id from get_staff_expats(?))";

        try(final Connection conn = this.getDataSource().getConnection()){
            try(final PreparedStatement stmt = conn.prepareStatement(sql)){
                int index = 0;

                stmt.setInt(++index, trialPeriod ? 1 : 0);

                stmt.setInt(++index, housingSearchFurniture);
                stmt.setInt(++index, housingSearchNofurniture);

                stmt.setInt(++index, housingSearchParisCenter);
                stmt.setInt(++index, housingSearchParisNorth);
                stmt.setInt(++index, housingSearchParisSouth);
                stmt.setInt(++index, housingSearchParisWest);
                stmt.setInt(++index, housingSearchParisEast);
                stmt.setInt(++index, housingSearchSuburbWest);
                stmt.setInt(++index, housingSearchNeuillyBoulogne);
                stmt.setInt(++index, housingSearchOtherSuburbs);

                // dt_end_temp is the last set column, so it binds at 12, just before the expat id
                // at 13 and the user key at 14.
                DataAccess.setDate(stmt, ++index, dateEndOfTemporaryHome);

                DataAccess.setKey(stmt, ++index, expatId);
                DataAccess.setKey(stmt, ++index, user);
                
                int updated = stmt.executeUpdate();
                if(updated != 1) throw new SQLException("expat("+expatId+"): bad update count: "+updated);
                getLogger().info("expat({}): updated by {}.", expatId, user.getPrincipal());
            }
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }


    /**
     * Updates expat table: save housing search information from customer user's profile.
     * @param user user updating housing search
     * @param expatId expatriate to update
     * @param trialPeriod asserts if expat has a trial period
     * @param housingSearchFurniture
     * @param housingSearchNofurniture
     * @param housingSearchParisCenter
     * @param housingSearchParisNorth
     * @param housingSearchParisSouth
     * @param housingSearchParisWest
     * @param housingSearchParisEast
     * @param housingSearchSuburbWest
     * @param housingSearchNeuillyBoulogne
     * @param housingSearchOtherSuburbs
     * @param visitDate tour date
     * @throws ItemStoreException
     * @throws AuthzException
     */
    @Override
    public void updateExpatHomeSearchForCT(IStaffUser user, int expatId, boolean trialPeriod,
        int housingSearchFurniture, int housingSearchNofurniture, int housingSearchParisCenter, int housingSearchParisNorth,
        int housingSearchParisSouth, int housingSearchParisWest, int housingSearchParisEast, int housingSearchSuburbWest,
        int housingSearchNeuillyBoulogne, int housingSearchOtherSuburbs, LocalDate visitDate
        ) throws ItemStoreException, AuthzException {
        // Same write as the overload above without dt_end_temp, so the expat id binds at 12 and
        // the user key at 13; the restriction to get_staff_expats again applies to every profile.
        if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
        final Profile profile = user.getProfile();
        if(profile != Profile.SF && profile != Profile.CT) throw new AuthzException(null, "denied: "+profile);
        
        String sql =
            "update expat set\n" +
            "has_trial_period = ?, \n" +
            "housingsearch_furnished= ?, housingsearch_unfurnished= ?,\n" +
            "housingsearch_pariscenter= ?, housingsearch_parisnorth= ?, housingsearch_parissouth= ?, housingsearch_pariswest= ?, housingsearch_pariseast= ?, housingsearch_suburbwest= ?,\n" +
            "housingsearch_neuillyboulogne= ?, housingsearch_suburbother= ? \n" +
            "where id = ? and id in (select expat_id from get_staff_expats(?))";

        try(final Connection conn = this.getDataSource().getConnection()){
            try(final PreparedStatement stmt = conn.prepareStatement(sql)){
                int index = 0;

                stmt.setInt(++index, trialPeriod ? 1 : 0);

                stmt.setInt(++index, housingSearchFurniture);
                stmt.setInt(++index, housingSearchNofurniture);

                stmt.setInt(++index, housingSearchParisCenter);
                stmt.setInt(++index, housingSearchParisNorth);
                stmt.setInt(++index, housingSearchParisSouth);
                stmt.setInt(++index, housingSearchParisWest);
                stmt.setInt(++index, housingSearchParisEast);
                stmt.setInt(++index, housingSearchSuburbWest);
                stmt.setInt(++index, housingSearchNeuillyBoulogne);
                stmt.setInt(++index, housingSearchOtherSuburbs);

                DataAccess.setKey(stmt, ++index, expatId);
                DataAccess.setKey(stmt, ++index, user);
                
                int updated = stmt.executeUpdate();
                if(updated != 1) throw new SQLException("expat("+expatId+"): bad update count: "+updated);
                getLogger().info("expat({}): updated by {}.", expatId, user.getPrincipal());
            }
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    


    /************************************************************************************************
     * section:
     * settle...
     ***********************************************************************************************/
    
    /**
     * Selects the home settling information of the specified expatriate.
     * Access is denied when no accessible expatriate matches.
     */
    @Override
    public IHomeSettle fetchExpatHomeSettle(IStaffUser user, int expatId) throws FetchException, AuthzException {
        // A null user is refused as an AuthzException with a NullPointerException cause, as in
        // fetchExpatHomeSearch.
        if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
        String sql;
        // Both texts use distinct on (x.id) to collapse the left joins to one row, ordered so the
        // lowest home-search expat_service id, then the lowest selected place id, win; hs_supplier
        // and hs_service come from that row. They differ only in the get_staff_expats restriction
        // for non-SF profiles.
        if(user.getProfile() == Profile.SF) {
            sql =
                "select\n" + 
                "distinct on (x.id)\n" +
                "x.id, x.ctime, x.mtime, evp.ref_supplier as hs_supplier, xshs.ref_service as hs_service,\n" +
                "x.address_final, x.digicode1, x.digicode2, x.surface, x.dt_arrival, x.dt_moving, x.floor,\n" +
                "x.internet, x.insurance, x.electricity, x.gas_contract,\n" +
                "x.furnished=1 as furnished, x.unfurnished=1 as unfurnished, x.horsmarche=1 as horsMarche,\n" +
                "x.rent_price, x.deposit, x.housing_mgr, x.place_remarks,\n" +
                "x.rent_type_code_civil = 1 as rentTypeCodeCivil, x.rent_type_loi_alur = 1 as rentTypeLoiAlur, x.rent_type_income_enough = 1 as rentTypeHighIncome,\n" +
                "x.is_archived=1 as archived\n" +
                "from expat x\n" +
                "left join expat_service xshs on x.id = xshs.ref_expat and xshs.ref_service in (select id from service where is_home_search = 1)\n" + 
                "left join expat_visit ev on x.id=ev.ref_expat\n" +
                "left join expat_visit_place evp on ev.id=evp.ref_expat_visit and is_selected=1\n" +
                "where x.id = ? \n" +
                "order by x.id, xshs.id, evp.id";
        }else {
            // other profiles: restricted to the staff's expats
            sql =
                "select\n" + 
                "distinct on (x.id)\n" +
                "x.id, x.ctime, x.mtime, evp.ref_supplier as hs_supplier, xshs.ref_service as hs_service,\n" +
                "x.address_final, x.digicode1, x.digicode2, x.surface, x.dt_arrival, x.dt_moving, x.floor,\n" +
                "x.internet, x.insurance, x.electricity, x.gas_contract,\n" +
                "x.furnished=1 as furnished, x.unfurnished=1 as unfurnished, x.horsmarche=1 as horsMarche,\n" +
                "x.rent_price, x.deposit, x.housing_mgr, x.place_remarks,\n" +
                "x.rent_type_code_civil = 1 as rentTypeCodeCivil, x.rent_type_loi_alur = 1 as rentTypeLoiAlur, x.rent_type_income_enough = 1 as rentTypeHighIncome,\n" +
                "x.is_archived=1 as archived\n" +
                "from expat x\n" +
                "left join expat_service xshs on x.id = xshs.ref_expat and xshs.ref_service in (select id from service where is_home_search = 1)\n" + 
                "left join expat_visit ev on x.id=ev.ref_expat\n" +
                "left join expat_visit_place evp on ev.id=evp.ref_expat_visit and is_selected=1\n" +
                "where x.id = ? and x.id in (select expat_id from get_staff_expats(?))\n" + 
                "order by x.id, xshs.id, evp.id";
        }
        try(final Connection conn = this.getDataSource().getConnection();
                final PreparedStatement stmt = conn.prepareStatement(sql)){
            stmt.setInt(1, expatId);
            if(user.getProfile() != Profile.SF) stmt.setInt(2, user.getId());
            try(final ResultSet row = stmt.executeQuery()){
                if(row.next()) {
                    // A missing supplier or service comes back as 0 from getInt, as JDBC does for
                    // SQL NULL, and the =1 flags give false for NULL.
                    return new ExpatHomeSettle(
                            row.getInt("id"),
                            row.getTimestamp("ctime"),
                        row.getTimestamp("mtime"),
                        row.getString("address_final"),
                        row.getInt("hs_supplier"),
                        row.getInt("hs_service"),
                        row.getString("floor"),
                        row.getString("digicode1"),
                        row.getString("digicode2"),
                        row.getBigDecimal("surface"),
                        row.getString("internet"),
                        row.getString("insurance"),
                        row.getString("electricity"),
                        row.getString("gas_contract"),
                        row.getBoolean("furnished"),
                        row.getBoolean("unfurnished"),
                        row.getBoolean("horsMarche"),
                        row.getBigDecimal("rent_price"),
                        row.getBigDecimal("deposit"),
                        row.getString("housing_mgr"),
                        row.getString("place_remarks"),
                        row.getBoolean("archived"),
                        row.getBoolean("rentTypeCodeCivil"),
                        row.getBoolean("rentTypeLoiAlur"),
                        row.getBoolean("rentTypeHighIncome"),
                        DataAccess.getLocalDate(row,"dt_arrival"),
                        DataAccess.getLocalDate(row, "dt_moving")
                        );
                }
            }
        }catch(SQLException | RuntimeException e) {
            throw new FetchException(e.getMessage(), e);
        }
        // Reached when no row matched, so an unknown id and an inaccessible one both become a
        // denial.
        throw new AuthzException(user, "denied");
    }
    
    /**
     * A non-null home_search service must be specified if home_search_supplier parameter is defined.
     */
    @Override
    public void updateExpatHomeSettle(IStaffUser user, int expatId, 
            String addressFinal,
            ISupplier homeSearchSupplier, 
            IRelocationService homeSearchService, 
            BigDecimal surface,
            BigDecimal rentPrice,
            BigDecimal deposit,
            String housingManager, 
            String floor, 
            String digicode1, 
            String digicode2,
            boolean furnished,
            boolean unfurnished,
            boolean horsMarche,
            boolean rentTypeCodeCivil,
            boolean rentTypeLoiAlur,
            boolean rentTypeHighIncome,
            String insurance,
            String electricity,
            String gasContract,
            String internet,
            String remarks,
            LocalDate settlingDate,
            boolean onFootAccess,
            boolean pmrAccess,
            boolean bikePoint,
            String commuteTime,
            Integer energyClass,
            Integer rentGuarantee) throws ItemStoreException, AuthzException {
        // Only SF and CT pass. The home-settle fields are written to the expat row, the moving
        // visit is upserted, a tracking event is sent, and the home-search supplier is then set or
        // cleared in expat_service, inside one repeatable-read DataTransaction.
        if(user == null) throw new AuthzException(null, "denied", new NullPointerException("user"));
        final Profile profile = user.getProfile();
        if(profile != Profile.SF && profile != Profile.CT) throw new AuthzException(null, "denied: "+profile);
        
        // A supplier without a service, or with a service whose isHomeSearch is false, is refused
        // before any connection opens.
        if(homeSearchSupplier != null && (homeSearchService == null || !homeSearchService.isHomeSearch())) {
            throw new ItemStoreException(null, "supplier("+homeSearchSupplier+"): cannot use specified home_search service: "+homeSearchService);
        }
        
        final Logger log = getLogger();
        try(final Connection conn = this.getDataSource().getConnection()){
        	try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                {
                	String sql = "update expat set\n" +
                			"address_final = ?, floor = ?, digicode1 = ?, digicode2 = ?, surface = ?, dt_moving = ?,\n" +
                			"internet = ?, insurance = ?, electricity = ?, gas_contract = ?, furnished = ?, unfurnished = ?, horsMarche = ?, "
                			+ "on_foot_access = ?, pmraccess = ?, bikepoint = ?, \n" 
                			+ "rent_type_code_civil = ?, rent_type_loi_alur = ?, rent_type_income_enough = ?, \n" +
                			"rent_price = ?, deposit = ?, housing_mgr = ?, place_remarks = ?, commute_time = ?, ref_energy_class = ?, ref_rent_guarantee = ? \n" +
                			"where id = ? ";
                			// Non-SF callers add the get_staff_expats restriction and bind their
                			// key last, at index 28, after the expat id at 27.
                			if(Profile.SF != user.getProfile()) sql += " and id in (select expat_id from get_staff_expats(?))";
                			
                			int index = 0;
                			try(final PreparedStatement stmt = conn.prepareStatement(sql)) {
                			    stmt.setString(++index, addressFinal);
                			    stmt.setString(++index, floor);
                			    stmt.setString(++index, digicode1);
                			    stmt.setString(++index, digicode2);
                			    stmt.setBigDecimal(++index, surface);
                			    // The settling date is stored in dt_moving, and the same date
                			    // drives the visit upsert below.
                			    DataAccess.setDate(stmt, ++index, settlingDate);
                			    stmt.setString(++index, internet);
                			    stmt.setString(++index, insurance);
                			    stmt.setString(++index, electricity);
                			    stmt.setString(++index, gasContract);
                			    stmt.setInt(++index, furnished ? 1 : 0);
                			    stmt.setInt(++index, unfurnished ? 1 : 0);
                			    stmt.setInt(++index, horsMarche ? 1 : 0);
                			    stmt.setInt(++index, onFootAccess ? 1 : 0);
                			    stmt.setInt(++index, pmrAccess ? 1 : 0);
                			    stmt.setInt(++index, bikePoint ? 1 : 0);
                			    stmt.setInt(++index, rentTypeCodeCivil ? 1 : 0);
                			    stmt.setInt(++index, rentTypeLoiAlur ? 1 : 0);
                			    stmt.setInt(++index, rentTypeHighIncome ? 1 : 0);
                			    stmt.setBigDecimal(++index, rentPrice);
                			    stmt.setBigDecimal(++index, deposit);
                			    stmt.setString(++index, housingManager);
                			    stmt.setString(++index, remarks);
                				stmt.setString(++index, commuteTime);
                			    // setObject with Types.INTEGER lets a null Integer store SQL NULL
                			    // instead of failing on unboxing.
                			    stmt.setObject(++index, energyClass, Types.INTEGER);
                			    stmt.setObject(++index, rentGuarantee, Types.INTEGER);
                			    DataAccess.setKey(stmt, ++index, expatId);
                			    if(Profile.SF != user.getProfile()) DataAccess.setKey(stmt, ++index, user);
                			    final int updated = stmt.executeUpdate();
								// Zero rows means an unknown expat or, for non-SF users, one
								// outside their expats; the method then fails before any visit or
								// supplier change.
								if(updated != 1) throw new SQLException("expat("+expatId+"): bad update count: "+updated);

								// commit the expat update before the dependent visit upsert
								conn.commit();

								if (settlingDate != null) {
									// The moving visit is upserted through its own connection, and
									// only when a settling date is given.
									upsertExpatVisitWithOverride(user, settlingDate, "overrides_dt_moving", expatId);
								}

								// fire tracking event in a safe-fashion
								try {
									// The tracking call receives the statement's text and a fresh
									// re-read of the home settle; a FetchException from that
									// re-read is swallowed so a failed re-read does not abort the
									// update.
									getActivator().getTrackingService().trackUpdateExpat(user, expatId, stmt.toString(), fetchExpatHomeSettle(user, expatId));
								} catch (FetchException ignored) {
								}

                			    log.info("[{}] expat({}): updated.", user.getPrincipal(), expatId);
                			}
						}
                // With a service, only that service's expat_service row for the expat is given the
                // supplier, and only when it differs; without a service, every home-search service
                // row of the expat loses its supplier.
                if(homeSearchService != null) {
                	try(final PreparedStatement stmt = conn.prepareStatement("update expat_service set\n" +
                			"ref_supplier = ?\n" +
                			"where ref_service = ? and ref_expat = ?\n" +
                			"and ref_supplier is distinct from ?")) {
                		int index = 0;
                		DataAccess.setKey(stmt, ++index, homeSearchSupplier);
                		DataAccess.setKey(stmt, ++index, homeSearchService);
                		DataAccess.setKey(stmt, ++index, expatId);
                		DataAccess.setKey(stmt, ++index, homeSearchSupplier);
                		final int updated = stmt.executeUpdate();
                		if(updated > 0) {
                			log.info("[{}] expat({}): set supplier := {} for service({}), in expat_service.", user.getPrincipal(), expatId, 
                					homeSearchSupplier != null ? homeSearchSupplier.getId() : "null", homeSearchService.getId());
                		}
                	}
                }else {
                	try(final PreparedStatement stmt = conn.prepareStatement("update expat_service set\n" +
                			"ref_supplier = null\n" +
                			"where ref_expat = ?\n" +
                			"and ref_service in (select id from service where is_home_search = 1)")) {
                		DataAccess.setKey(stmt, 1, expatId);
                		final int updated = stmt.executeUpdate();
                		if(updated > 0) {
                			log.info("[{}] expat({}): cleared {} supplier reference(s) for home_search services, in expat_service.", user.getPrincipal(), expatId, updated);
                		}
                	}
                }
                // Commits the supplier change together with whatever the transaction still holds.
                tx.commit();
            }
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * @return created visit-place id
     */
    @Override
    public int createVisitPlace(IStaffUser user, IExpatriate expat, LocalDate date, LocalTime time, ISupplier supplier, 
            String realEstateAgent, String contactTel, String summary, String remarks, String address, String city, String postcode,
            String urlAd, BigDecimal surface, BigDecimal price, String floor, boolean hasElevator, boolean isOffMarket, int refTransportation) 
                    throws ItemStoreException, AuthzException {
        // Adds a visit place and returns its id, or -1 when the insert reports no row. For non-SF
        // users the expat must be in get_staff_expats; then the first visit of a type with
        // overrides_dt_visit and use_places set is reused, or one is created from the lowest-id
        // non-archived such type. All steps run in one repeatable-read transaction.
        int generatedId = -1;
        try(final Connection conn = this.getDataSource().getConnection()){
            try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                int visitId = -1;
                // A null user throws here; being a RuntimeException it is rethrown as
                // ItemStoreException.
                if(user.getProfile() != Profile.SF) {
                    try(final PreparedStatement stmt = conn.prepareStatement("select 1 from get_staff_expats(?) where expat_id = ?")){
                        DataAccess.setKey(stmt, 1, user);
                        DataAccess.setKey(stmt, 2, expat);
                        try(final ResultSet rset = stmt.executeQuery()) {
                            if(!rset.next()) throw new AuthzException(user, "denied: staff("+user.getId()+"): expat("+expat.getId()+")");
                        }
                    }
                }
                
                try(final PreparedStatement stmt = conn.prepareStatement(
                        "select\n" + 
                        "ev.id from expat_visit ev\n" +
                        "join visit_type vt on ev.ref_type = vt.id\n" + 
                        "where ev.ref_expat = ? and vt.overrides_dt_visit = 1 and vt.use_places = 1\n"
                        + "order by vt.id, ev.id limit 1"
                        )){
                    stmt.setInt(1, expat.getId());
                    try(final ResultSet rset = stmt.executeQuery()) {
                        if(rset.next()) visitId = rset.getInt("id");
                    }
                }
                // When no usable type exists, visitTypeId stays -1 and visitLabel null, and the
                // insert is still attempted with those values.
                if(visitId < 1) {
                    // auto-create first available visit_type with places, etc.
                    int visitTypeId = -1;
                    String visitLabel = null;
                    try(final Statement stmt = conn.createStatement()){
                        try(final ResultSet rset = stmt.executeQuery("select id, label from visit_type where overrides_dt_visit = 1 and use_places = 1 and is_archived is distinct from 1 order by id limit 1")){
                            if(rset.next()) {
                                visitTypeId = rset.getInt("id");
                                visitLabel = rset.getString("label");
                            }
                        }
                    }
                    try(final PreparedStatement stmt = conn.prepareStatement(
                    		"insert into expat_visit (ref_expat, ref_staff, ref_type, subject, visit_date, ref_transportation) values (?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS)){
                        int index = 0;
                        DataAccess.setKey(stmt, ++index, expat);
                        DataAccess.setKey(stmt, ++index, user);
                        DataAccess.setKey(stmt, ++index, visitTypeId);
                        stmt.setString(++index, visitLabel);
                        DataAccess.setDate(stmt, ++index, date);
						DataAccess.setInt(stmt, ++index, refTransportation);
                        final int updateCount = stmt.executeUpdate();
                        if(updateCount == 1) visitId = DataAccess.getGeneratedId(stmt);
                    }
                }
                // Reaching here without an id means neither the lookup nor the creation produced a
                // visit.
                if(visitId < 1) {
                    throw new ItemStoreException(null, "cannot find/create appointment");
                }
                // The floor argument is written to the stair column and booleans are stored as 1
                // or 0.
                try(final PreparedStatement stmt = conn.prepareStatement(
"insert into expat_visit_place (ref_expat_visit, ref_supplier, place_date, place_time, sumary, remarks, real_estate_agent, contact_tel, adress, city, postcode, url_ad, surface, price, stair, has_elevator, off_market)"
+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)){                        
                    int index = 0;
                    DataAccess.setKey(stmt, ++index, visitId);
                    DataAccess.setKey(stmt, ++index, supplier);
                    DataAccess.setDate(stmt, ++index, date);
                    DataAccess.setTime(stmt, ++index, time);
                    stmt.setString(++index, summary);
                    stmt.setString(++index, remarks);
                    stmt.setString(++index, realEstateAgent);
                    stmt.setString(++index, contactTel);
                    stmt.setString(++index, address);
                    stmt.setString(++index, city);
                    stmt.setString(++index, postcode);
                    stmt.setString(++index, urlAd);
                    stmt.setBigDecimal(++index, surface);
                    stmt.setBigDecimal(++index, price);
                    stmt.setString(++index, floor);
                    stmt.setInt(++index, hasElevator ? 1 : 0);
                    stmt.setInt(++index, isOffMarket ? 1 : 0);
                    
                    final int updateCount = stmt.executeUpdate();
                    if(updateCount == 1) generatedId = DataAccess.getGeneratedId(stmt);
                }
                tx.commit();
            }
        }catch(AuthzException e) {
            throw e;
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
        return generatedId;
    }
    
    /**
     * Modifies visit-place for specified expatriate and visit ID with specified parameters.
     * The staff user must have {@link Profile#SF} access, or must be allowed access for this specified expatriate.
     * @param user user updating visit-place
     * @param expat expatriate to locate the visit-place
     * @param visitId visit ID (table expat_visit)
     * @param placeId place (visit) ID (table expat_visit_place)
     * @param date date
     * @param time time
     * @param supplier supplier
     * @param realEstateAgent real estate agent
     * @param contactTel contact tel
     * @param summary summary
     * @param remarks remarks
     * @param address address
     * @param city city
     * @param postcode postcode
     * @param urlAd advertisement's URL
     * @param surface area of the place
     * @param price price
     * @param floor
     * @param hasElevator
     * @param isOffMarket
     * @param refTransportation transportation reference of the visit
     */
    @Override
    public void updateVisitPlace(IStaffUser user, IExpatriate expat, int visitId, int placeId,
            LocalDate date, LocalTime time, ISupplier supplier, 
            String realEstateAgent, String contactTel, String summary, String remarks, String address, String city, String postcode,
            String urlAd, BigDecimal surface, BigDecimal price, String floor, boolean hasElevator, boolean isOffMarket, int refTransportation) 
                    throws ItemStoreException, AuthzException {
        // Authorization runs on the same connection inside the transaction before any write, so a
        // denied user changes nothing; the place row is then updated by id alone, the visit's
        // ref_transportation is set, and both commit together. AuthzException passes through
        // unchanged, other failures become ItemStoreException.
        try(final Connection conn = this.getDataSource().getConnection()){
            try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                authzVisitPlace(user, expat, visitId, placeId, conn);
                
                try(final PreparedStatement stmt = conn.prepareStatement("update expat_visit_place set\n"
                                + "place_date = ?, place_time = ?, ref_supplier = ?, real_estate_agent = ?, contact_tel = ?, sumary = ?,"
                                + "remarks = ?, adress = ?, city = ?, postcode = ?, url_ad = ?, surface = ?, price = ?, stair = ?, has_elevator = ?, off_market = ? \n"
                                + "where id = ?")){                        
                    int index = 0;
                    DataAccess.setDate(stmt, ++index, date);
                    DataAccess.setTime(stmt, ++index, time);
                    DataAccess.setKey(stmt, ++index, supplier);
                    stmt.setString(++index, realEstateAgent);
                    stmt.setString(++index, contactTel);
                    stmt.setString(++index, summary);
                    stmt.setString(++index, remarks);
                    stmt.setString(++index, address);
                    stmt.setString(++index, city);
                    stmt.setString(++index, postcode);
                    stmt.setString(++index, urlAd);
                    stmt.setBigDecimal(++index, surface);
                    stmt.setBigDecimal(++index, price);
                    stmt.setString(++index, floor);
                    stmt.setInt(++index, hasElevator ? 1 : 0);
                    stmt.setInt(++index, isOffMarket ? 1 : 0);
					DataAccess.setKey(stmt, ++index, placeId);
                    
                    stmt.executeUpdate();
                }

				// The transportation reference belongs to the visit, not the place, so it is
				// written to expat_visit by visitId.
				try(final PreparedStatement stmtVisit = conn.prepareStatement("update expat_visit set ref_transportation = ? where id = ?")) {
					int index = 0;
					DataAccess.setInt(stmtVisit, ++index, refTransportation);
					DataAccess.setInt(stmtVisit, ++index, visitId);
					stmtVisit.executeUpdate();
				}
                tx.commit();
            }
        }catch(AuthzException e) {
            throw e;
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * Null user or expat throws NullPointerException even for SF, then SF returns at once. Other
     * users need one row linking the place to the visit, the visit to the expat, and the expat to
     * get_staff_expats for the user; e.g. a place of a different visit of the same expat fails.
     */
    private void authzVisitPlace(IStaffUser user, IExpatriate expat, int visitId, int placeId, Connection conn) 
            throws SQLException, AuthzException {
        Objects.requireNonNull(user, "user");
        Objects.requireNonNull(expat, "expat");
        if(user.getProfile() == Profile.SF) return;
        try(final PreparedStatement stmt = conn.prepareStatement("select exists(\n"
            + " select evp.id\n"
            + " from expat_visit_place evp\n"
            + " join expat_visit ev on evp.ref_expat_visit = ev.id\n"
            + " where evp.id = ? and ev.id = ? and ev.ref_expat = ? and ev.ref_expat in (select expat_id from get_staff_expats(?))\n"
            + ")")) {
            int index = 0;
            DataAccess.setKey(stmt, ++index, placeId);
            DataAccess.setKey(stmt, ++index, visitId);
            DataAccess.setKey(stmt, ++index, expat);
            DataAccess.setKey(stmt, ++index, user);
            try(final ResultSet rset = stmt.executeQuery()) {
                // select exists always yields exactly one row, so the boolean decides; false falls
                // through to the denial.
                if(rset.next() && rset.getBoolean(1)) return;
            }
        }
        throw new AuthzException(user, "denied: staff("+user.getId()+"): expat("+expat.getId()+"): "+visitId+" -> "+placeId);
    }

    @Override
    public void deleteVisitPlace(IStaffUser user, IExpatriate expat, int visitId, int placeId) 
            throws ItemStoreException, AuthzException {
        // Deletes a place by id after the same authorization inside a transaction; the delete
        // count is not read, so an already-removed place completes without error.
        try(final Connection conn = this.getDataSource().getConnection()){
            try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                authzVisitPlace(user, expat, visitId, placeId, conn);
                
                try(final PreparedStatement stmt = conn.prepareStatement(
                        "delete from expat_visit_place "
                        + " where id = ? ")){                        
                    int index = 0;
                    DataAccess.setKey(stmt, ++index, placeId);
                    stmt.executeUpdate();
                }
                tx.commit();
            }
        }catch(AuthzException e) {
            throw e;
        }catch(SQLException | RuntimeException e){
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }

    /**
     * Marks one place selected or unselected and sets its supplier, within a transaction after
     * authorization. All three arguments are null-checked first, so a null supplier throws before
     * any connection opens.
     */
    @Override
    public void selectVisitPlace(IStaffUser user, IExpatriate expat, int visitId, int placeId, ISupplier supplier, boolean selected)
            throws ItemStoreException, AuthzException {
        Objects.requireNonNull(user, "user");
        Objects.requireNonNull(expat, "expat");
        Objects.requireNonNull(supplier, "supplier");
        
        final Logger log = getLogger();
        try(final Connection conn = this.getDataSource().getConnection()){
            try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                authzVisitPlace(user, expat, visitId, placeId, conn);

                if(selected) {
                    // Selecting first clears is_selected on every other place of the same visit,
                    // so at most one place per visit stays selected through this path; unselecting
                    // leaves the others untouched.
                    try(final PreparedStatement resetStmt = conn.prepareStatement("update expat_visit_place set\n"
                            + "is_selected = 0\n"
                            + "where id <> ? and ref_expat_visit = ? and is_selected is distinct from 0"
                            )){
                        int index = 0;
                        DataAccess.setKey(resetStmt, ++index, placeId);
                        DataAccess.setKey(resetStmt, ++index, visitId);
                        final int updated = resetStmt.executeUpdate();
                        if(updated > 0) {
                            log.info("[{}] reset \"selected\" flag for {} row(s) in expat_visit_place, where ref_expat_visit = {}, for expat({}).", user.getPrincipal(), updated, visitId, expat.getId());
                        }
                    }
                }
                
                // Flag and supplier are bound twice so the row changes only when either differs,
                // and the log fires only then.
                try(final PreparedStatement stmt = conn.prepareStatement("update expat_visit_place set\n"
                        + "is_selected = ?, ref_supplier = ?\n"
                        + "where id = ? and (is_selected is distinct from ? or ref_supplier is distinct from ?)"
                        )){
                    int index = 0;
                    stmt.setInt(++index, selected ? 1 : 0);
                    DataAccess.setKey(stmt, ++index, supplier);
                    DataAccess.setKey(stmt, ++index, placeId);                    
                    stmt.setInt(++index, selected ? 1 : 0);
                    DataAccess.setKey(stmt, ++index, supplier);
                    final int updated = stmt.executeUpdate();
                    if(updated > 0) {
                        log.info("[{}] set \"selected\" flag for {} row(s) in expat_visit_place({}), where ref_expat_visit = {}, for expat({}).", user.getPrincipal(), updated, placeId, visitId, expat.getId());
                    }
                }
                tx.commit();
            }
        }catch(AuthzException e) {
            throw e;
        }catch(SQLException | RuntimeException e) {
            throw new ItemStoreException(null, e.getMessage(), e);
        }
    }
    
    /**
     * Updates expat_task_current record, with new remarks and deadline.
     * @param id expat-task id
     * @param remarks remarks
     * @param deadline deadline
     */
    @Override
    public void updateTaskSocialSecurityInfo(int id, String remarks, LocalDate deadline) {
        getLogger();
        // Writes remarks and deadline together by expat_task_current id; the method takes no user,
        // so no access test is applied here. A missing id updates nothing without error, and SQL
        // errors surface as an unchecked RuntimeException.
        try(final Connection conn = this.getDataSource().getConnection()){
            try(final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)){
                StringBuilder sql = new StringBuilder(256)
                    .append("update expat_task_current ")
                    .append("\nset remarks = ?, deadline = ? ")
                    .append("\nwhere id = ?");
                try(final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)){
                    int index = 0;
                    stmt.setString(++index, remarks);
                    DataAccess.setDate(stmt, ++index, deadline);
                    stmt.setInt(++index, id);
                    stmt.executeUpdate();
                }
                tx.commit();
            }
        }catch(AuthzException e) {
            throw e;
        }catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
