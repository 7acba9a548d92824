-- Relocation application: plain schema for PostgreSQL 15 + PostGIS.
-- Load into an empty database as superuser (see db/setup.sh).
-- Conventions: id integer first; ctime/mtime timestamp holding UTC wall-clock;
-- flags integer 0/1 (read as "col = 1"); every constraint named explicitly.

\set ON_ERROR_STOP 1
SET client_encoding = 'UTF8';
SET client_min_messages = warning;

CREATE EXTENSION IF NOT EXISTS postgis;

CREATE SCHEMA IF NOT EXISTS application;
CREATE SCHEMA IF NOT EXISTS openage;

-- Unqualified SQL in the code must find application first, then PostGIS in public.
DO $$ BEGIN
  EXECUTE format('ALTER DATABASE %I SET search_path = application, public', current_database());
END $$;
SET search_path = application, public;

-- =====================================================================
-- System configuration
-- =====================================================================
CREATE TABLE openage.sys_config (
  property_name  text NOT NULL,
  property_value text,
  CONSTRAINT sys_config_pkey PRIMARY KEY (property_name)
);

-- =====================================================================
-- Bookkeeping: last deletion time per table (written by trigger)
-- =====================================================================
CREATE TABLE last_deleted (
  table_name text NOT NULL,
  deleted    timestamp NOT NULL,
  CONSTRAINT last_deleted_pkey PRIMARY KEY (table_name)
);

-- =====================================================================
-- Reference tables
-- =====================================================================
CREATE TABLE agency_paid_by (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT agency_paid_by_pkey PRIMARY KEY (id)
);
CREATE TABLE agency_paid_by_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_agency_paid_by integer NOT NULL CONSTRAINT agency_paid_by_text_ref_agency_paid_by_fk REFERENCES agency_paid_by ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT agency_paid_by_text_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_family_relation (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_family_relation_pkey PRIMARY KEY (id)
);
CREATE TABLE expat_family_relation_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat_family_relation integer NOT NULL CONSTRAINT expat_family_relation_text_ref_fk REFERENCES expat_family_relation ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT expat_family_relation_text_pkey PRIMARY KEY (id)
);

CREATE TABLE gender (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT gender_pkey PRIMARY KEY (id)
);
CREATE TABLE gender_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_gender integer NOT NULL CONSTRAINT gender_text_ref_gender_fk REFERENCES gender ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT gender_text_pkey PRIMARY KEY (id)
);

CREATE TABLE lease_type (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  display_order integer NOT NULL DEFAULT 0,
  indicate_budget integer NOT NULL DEFAULT 0,
  indicate_company_budget integer NOT NULL DEFAULT 0,
  indicate_grant integer NOT NULL DEFAULT 0,
  CONSTRAINT lease_type_pkey PRIMARY KEY (id)
);

CREATE TABLE relo_cause (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT relo_cause_pkey PRIMARY KEY (id)
);
CREATE TABLE relo_cause_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_relo_cause integer NOT NULL CONSTRAINT relo_cause_text_ref_relo_cause_fk REFERENCES relo_cause ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT relo_cause_text_pkey PRIMARY KEY (id)
);

CREATE TABLE service_category (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT service_category_pkey PRIMARY KEY (id)
);
CREATE TABLE service_category_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_service_category integer NOT NULL CONSTRAINT service_category_text_ref_service_category_fk REFERENCES service_category ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT service_category_text_pkey PRIMARY KEY (id)
);

-- Exactly one row each with is_finished_status = 1 and is_abandonned_status = 1 (sic).
CREATE TABLE expat_status (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  is_finished_status integer NOT NULL DEFAULT 0,
  is_starting_status integer NOT NULL DEFAULT 0,
  is_abandonned_status integer NOT NULL DEFAULT 0,
  is_comeback_status integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_status_pkey PRIMARY KEY (id)
);

-- technicallabel: company, grant or personal.
CREATE TABLE expat_rent_mode (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  technicallabel text,
  CONSTRAINT expat_rent_mode_pkey PRIMARY KEY (id)
);

CREATE TABLE rent_termination_sender (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT rent_termination_sender_pkey PRIMARY KEY (id)
);
CREATE TABLE rent_termination_sender_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_rent_termination_sender integer NOT NULL CONSTRAINT rent_termination_sender_text_ref_fk REFERENCES rent_termination_sender ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT rent_termination_sender_text_pkey PRIMARY KEY (id)
);

CREATE TABLE legal_notice (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT legal_notice_pkey PRIMARY KEY (id)
);
CREATE TABLE legal_notice_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_legal_notice integer NOT NULL CONSTRAINT legal_notice_text_ref_legal_notice_fk REFERENCES legal_notice ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT legal_notice_text_pkey PRIMARY KEY (id)
);

CREATE TABLE country (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  CONSTRAINT country_pkey PRIMARY KEY (id)
);
CREATE TABLE country_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_country integer NOT NULL CONSTRAINT country_text_ref_country_fk REFERENCES country ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT country_text_pkey PRIMARY KEY (id)
);

CREATE TABLE tel_zone (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_country integer CONSTRAINT tel_zone_ref_country_fk REFERENCES country,
  zone_prefix text,
  CONSTRAINT tel_zone_pkey PRIMARY KEY (id)
);

CREATE TABLE automail_remarks_example (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  remarks text,
  CONSTRAINT automail_remarks_example_pkey PRIMARY KEY (id)
);

-- locale_text holds a locale code (fr_FR / en_GB); message holds the text.
CREATE TABLE gdpr_messages (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  location text,
  locale_text text NOT NULL,
  message text,
  CONSTRAINT gdpr_messages_pkey PRIMARY KEY (id)
);

-- Small lookups: only id and label are read.
CREATE TABLE energy_class       (id serial, label text, CONSTRAINT energy_class_pkey PRIMARY KEY (id));
CREATE TABLE rent_guarantee     (id serial, label text, CONSTRAINT rent_guarantee_pkey PRIMARY KEY (id));
CREATE TABLE paperless_status   (id serial, label text, CONSTRAINT paperless_status_pkey PRIMARY KEY (id));
CREATE TABLE immigration_status (id serial, label text, CONSTRAINT immigration_status_pkey PRIMARY KEY (id));
CREATE TABLE transportation     (id serial, label text, CONSTRAINT transportation_pkey PRIMARY KEY (id));

-- =====================================================================
-- Suppliers
-- =====================================================================
CREATE TABLE supplier_type (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  is_rea integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT supplier_type_pkey PRIMARY KEY (id)
);

CREATE TABLE supplier (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_type integer CONSTRAINT supplier_ref_type_fk REFERENCES supplier_type,
  label text,
  remarks text,
  addres text,
  email text,
  tel text,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT supplier_pkey PRIMARY KEY (id)
);

CREATE TABLE supplier_contact (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_supplier integer CONSTRAINT supplier_contact_ref_supplier_fk REFERENCES supplier,
  cn text, tel text, email text, remarks text,
  is_archived integer NOT NULL DEFAULT 0,
  main_contact integer NOT NULL DEFAULT 0,
  flag_furniture integer NOT NULL DEFAULT 0,
  flag_nofurniture integer NOT NULL DEFAULT 0,
  flag_visale integer NOT NULL DEFAULT 0,
  flag_garant_me integer NOT NULL DEFAULT 0,
  flag_job_trial_period integer NOT NULL DEFAULT 0,
  flag_institution integer NOT NULL DEFAULT 0,
  flag_paris_center integer NOT NULL DEFAULT 0,
  flag_paris_north integer NOT NULL DEFAULT 0,
  flag_paris_south integer NOT NULL DEFAULT 0,
  flag_paris_west integer NOT NULL DEFAULT 0,
  flag_paris_east integer NOT NULL DEFAULT 0,
  flag_suburb_west integer NOT NULL DEFAULT 0,
  flag_neuilly_boulogne integer NOT NULL DEFAULT 0,
  flag_other_suburbs integer NOT NULL DEFAULT 0,
  flag_elementary integer NOT NULL DEFAULT 0,
  flag_middle_school integer NOT NULL DEFAULT 0,
  flag_high_school integer NOT NULL DEFAULT 0,
  flag_bilingual_program integer NOT NULL DEFAULT 0,
  flag_intl_course integer NOT NULL DEFAULT 0,
  flag_kindergarden integer NOT NULL DEFAULT 0,
  flag_intl_level_a integer NOT NULL DEFAULT 0,
  flag_ib_diploma integer NOT NULL DEFAULT 0,
  flag_alur_law integer NOT NULL DEFAULT 0,
  flag_mailing integer NOT NULL DEFAULT 0,
  CONSTRAINT supplier_contact_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Services, tasks, visit types
-- =====================================================================
-- service_code values known to 015_status: housing, tempHousing, bank, immigration,
-- immigrationFamily, ExpatSocialSec, moving, school, discovery, departure, tax_id,
-- licence_swap, furniture, schoolRegistration. Each row with auto_add_at_start = 1 is linked to every
-- new relocation.
CREATE TABLE service (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  front_short_description text,
  prestation_description text,
  service_code text,
  ref_service_category integer CONSTRAINT service_ref_service_category_fk REFERENCES service_category,
  ref_immigration_status integer CONSTRAINT service_ref_immigration_status_fk REFERENCES immigration_status,
  show_prestation integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  contains_free_tasks boolean NOT NULL DEFAULT false,
  show_in_mesrelocations integer NOT NULL DEFAULT 0,
  internal integer NOT NULL DEFAULT 0,
  auto_add_at_start integer NOT NULL DEFAULT 0,
  is_home_search integer NOT NULL DEFAULT 0,
  is_temp_home_search boolean NOT NULL DEFAULT false,
  requirestelcall integer NOT NULL DEFAULT 0,
  is_mobilipass integer NOT NULL DEFAULT 0,
  is_departure_help integer NOT NULL DEFAULT 0,
  is_intl_school integer NOT NULL DEFAULT 0,
  CONSTRAINT service_pkey PRIMARY KEY (id)
);
CREATE TABLE service_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_service integer NOT NULL CONSTRAINT service_text_ref_service_fk REFERENCES service ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text, locale_desc text, locale_desc_hr text,
  CONSTRAINT service_text_pkey PRIMARY KEY (id)
);
CREATE TABLE service_supplier (
  ref_service integer NOT NULL CONSTRAINT service_supplier_ref_service_fk REFERENCES service ON DELETE CASCADE,
  ref_supplier integer NOT NULL CONSTRAINT service_supplier_ref_supplier_fk REFERENCES supplier ON DELETE CASCADE,
  CONSTRAINT service_supplier_pkey PRIMARY KEY (ref_service, ref_supplier)
);

-- overrides_* flags: at most one row per flag (read through scalar subqueries).
CREATE TABLE visit_type (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  is_archived integer NOT NULL DEFAULT 0,
  use_places integer NOT NULL DEFAULT 0,
  overrides_dt_visit integer NOT NULL DEFAULT 0,
  overrides_dt_prefecture integer NOT NULL DEFAULT 0,
  overrides_dt_consulate integer NOT NULL DEFAULT 0,
  overrides_dt_visa integer NOT NULL DEFAULT 0,
  overrides_dt_end_res_permit integer NOT NULL DEFAULT 0,
  overrides_dt_end_visa_spouse integer NOT NULL DEFAULT 0,
  overrides_dt_end_res_permit_spouse integer NOT NULL DEFAULT 0,
  overrides_dt_prefecture_family integer NOT NULL DEFAULT 0,
  overrides_dt_consulate_family integer NOT NULL DEFAULT 0,
  overrides_dt_end_temp integer NOT NULL DEFAULT 0,
  overrides_dt_tour integer NOT NULL DEFAULT 0,
  overrides_dt_moving integer NOT NULL DEFAULT 0,
  CONSTRAINT visit_type_pkey PRIMARY KEY (id)
);
CREATE TABLE visit_type_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_visit_type integer NOT NULL CONSTRAINT visit_type_text_ref_visit_type_fk REFERENCES visit_type ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT visit_type_text_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Customers and staff
-- =====================================================================
CREATE TABLE customer (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  remarks text,
  postal_adress text,
  invoice_adress text,
  same_adress integer NOT NULL DEFAULT 0,
  tel text,
  email text,
  is_marketing integer NOT NULL DEFAULT 0,
  uses_order_forms integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  company_lease integer NOT NULL DEFAULT 0,
  perso_lease integer NOT NULL DEFAULT 0,
  perso_lease_with_allow integer NOT NULL DEFAULT 0,
  service_pack_1 text,
  service_pack_2 text,
  CONSTRAINT customer_pkey PRIMARY KEY (id)
);
CREATE TABLE customer_service_pack_1 (
  ref_customer integer NOT NULL CONSTRAINT customer_service_pack_1_ref_customer_fk REFERENCES customer ON DELETE CASCADE,
  ref_service integer NOT NULL CONSTRAINT customer_service_pack_1_ref_service_fk REFERENCES service ON DELETE CASCADE,
  CONSTRAINT customer_service_pack_1_pkey PRIMARY KEY (ref_customer, ref_service)
);
CREATE TABLE customer_service_pack_2 (
  ref_customer integer NOT NULL CONSTRAINT customer_service_pack_2_ref_customer_fk REFERENCES customer ON DELETE CASCADE,
  ref_service integer NOT NULL CONSTRAINT customer_service_pack_2_ref_service_fk REFERENCES service ON DELETE CASCADE,
  CONSTRAINT customer_service_pack_2_pkey PRIMARY KEY (ref_customer, ref_service)
);

-- profile: SF (agency staff), CT (consultant), CI, HR (client human resources).
-- credentials: BCrypt $2a$ hash, or clear text re-hashed at the next sign-on.
CREATE TABLE staff (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  uid text,
  sn text, gn text, cn text,
  mail text,
  tel text,
  adress text,
  profile text NOT NULL,
  ref_customer integer CONSTRAINT staff_ref_customer_fk REFERENCES customer,
  locale text,
  url_call_agenda text,
  file_data bytea, file_name text, file_hash bytea,
  thumb_data bytea, thumb_type text,
  visibility_customer integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  credentials text,
  credentials_notified integer NOT NULL DEFAULT 0,
  is_default_wecomer integer NOT NULL DEFAULT 0,
  CONSTRAINT staff_pkey PRIMARY KEY (id),
  CONSTRAINT staff_profile_ck CHECK (profile IN ('SF', 'CT', 'CI', 'HR'))
);
CREATE TABLE staff_customer (
  ref_staff integer NOT NULL CONSTRAINT staff_customer_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  ref_customer integer NOT NULL CONSTRAINT staff_customer_ref_customer_fk REFERENCES customer ON DELETE CASCADE,
  CONSTRAINT staff_customer_pkey PRIMARY KEY (ref_staff, ref_customer)
);

CREATE TABLE task (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  task_order integer NOT NULL DEFAULT 0,
  is_free_task integer NOT NULL DEFAULT 0,
  free_offset integer,
  ref_service integer CONSTRAINT task_ref_service_fk REFERENCES service,
  ref_staff integer CONSTRAINT task_ref_staff_fk REFERENCES staff,
  ref_visit_type integer CONSTRAINT task_ref_visit_type_fk REFERENCES visit_type,
  validates_appointment integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT task_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Reports and document types
-- =====================================================================
CREATE TABLE report_type (
  id serial,
  label text,
  CONSTRAINT report_type_pkey PRIMARY KEY (id)
);

CREATE TABLE document_type (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  remarks text,
  techlabel text,
  mount_point text,
  ref_report_type integer CONSTRAINT document_type_ref_report_type_fk REFERENCES report_type,
  is_archived integer NOT NULL DEFAULT 0,
  visibility_expat integer NOT NULL DEFAULT 0,
  visibility_hr integer NOT NULL DEFAULT 0,
  visibility_consultant integer NOT NULL DEFAULT 0,
  is_default integer NOT NULL DEFAULT 0,
  personal_doc integer NOT NULL DEFAULT 0,
  relo_doc integer NOT NULL DEFAULT 0,
  is_required_hr integer NOT NULL DEFAULT 0,
  flag_admin integer NOT NULL DEFAULT 0,
  flag_moving integer NOT NULL DEFAULT 0,
  flag_invoice integer NOT NULL DEFAULT 0,
  flag_immigration integer NOT NULL DEFAULT 0,
  flag_housing integer NOT NULL DEFAULT 0,
  flag_health integer NOT NULL DEFAULT 0,
  CONSTRAINT document_type_pkey PRIMARY KEY (id)
);
-- location/message: read only by the unused DocumentTypeText cache.
CREATE TABLE document_type_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_document_type integer NOT NULL CONSTRAINT document_type_text_ref_document_type_fk REFERENCES document_type ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  location text, message text,
  CONSTRAINT document_type_text_pkey PRIMARY KEY (id)
);
-- Read only by the unused DocumentGroup cache.
CREATE TABLE document_group (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  group_name text,
  group_display_order integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT document_group_pkey PRIMARY KEY (id)
);
CREATE TABLE service_document_type (
  ref_service integer NOT NULL CONSTRAINT service_document_type_ref_service_fk REFERENCES service ON DELETE CASCADE,
  ref_document_type integer NOT NULL CONSTRAINT service_document_type_ref_document_type_fk REFERENCES document_type ON DELETE CASCADE,
  CONSTRAINT service_document_type_pkey PRIMARY KEY (ref_service, ref_document_type)
);

CREATE TABLE customer_document (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_customer integer CONSTRAINT customer_document_ref_customer_fk REFERENCES customer,
  ref_type integer CONSTRAINT customer_document_ref_type_fk REFERENCES document_type,
  file_name text, file_type text, file_data bytea,
  CONSTRAINT customer_document_pkey PRIMARY KEY (id)
);

CREATE TABLE supplier_document (
  id serial,
  ref_supplier integer CONSTRAINT supplier_document_ref_supplier_fk REFERENCES supplier,
  ref_type integer CONSTRAINT supplier_document_ref_type_fk REFERENCES document_type,
  file_data bytea,
  CONSTRAINT supplier_document_pkey PRIMARY KEY (id)
);

CREATE TABLE generic_document (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_type integer CONSTRAINT generic_document_ref_type_fk REFERENCES document_type,
  file_name text, remarks text, file_data bytea, file_type text, file_size integer,
  thumb_data bytea, thumb_type text,
  is_archived integer NOT NULL DEFAULT 0,
  pub_begins date, pub_ends date,
  visibility_myguides integer NOT NULL DEFAULT 0,
  visibility_aftermoving integer NOT NULL DEFAULT 0,
  visibility_mydocs integer NOT NULL DEFAULT 0,
  CONSTRAINT generic_document_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Expatriates
-- =====================================================================
CREATE TABLE expat (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  -- references; no foreign key on ref_customer, ref_gender, ref_assignee and
  -- ref_customer_contact: the relocation forms may write 0 there
  ref_customer integer,
  ref_expat_status integer DEFAULT 1 CONSTRAINT expat_ref_expat_status_fk REFERENCES expat_status, -- 1: the starting status (data.sql)
  ref_gender integer,
  ref_relo_cause integer CONSTRAINT expat_ref_relo_cause_fk REFERENCES relo_cause,
  ref_assignee integer,
  ref_customer_contact integer,
  ref_tel_zone integer CONSTRAINT expat_ref_tel_zone_fk REFERENCES tel_zone,
  ref_alt_tel_zone integer CONSTRAINT expat_ref_alt_tel_zone_fk REFERENCES tel_zone,
  ref_country_birth integer CONSTRAINT expat_ref_country_birth_fk REFERENCES country,
  ref_country_start integer CONSTRAINT expat_ref_country_start_fk REFERENCES country,
  ref_lease_type integer CONSTRAINT expat_ref_lease_type_fk REFERENCES lease_type,
  ref_agency_paid_by integer CONSTRAINT expat_ref_agency_paid_by_fk REFERENCES agency_paid_by,
  ref_expat_rent_mode integer CONSTRAINT expat_ref_expat_rent_mode_fk REFERENCES expat_rent_mode,
  ref_rent_termination_sender integer CONSTRAINT expat_ref_rent_termination_sender_fk REFERENCES rent_termination_sender,
  ref_energy_class integer CONSTRAINT expat_ref_energy_class_fk REFERENCES energy_class,
  ref_rent_guarantee integer CONSTRAINT expat_ref_rent_guarantee_fk REFERENCES rent_guarantee,
  ref_paperless_immig integer CONSTRAINT expat_ref_paperless_immig_fk REFERENCES paperless_status,
  ref_paperless_secu integer CONSTRAINT expat_ref_paperless_secu_fk REFERENCES paperless_status,
  immigration_status_expat integer CONSTRAINT expat_immigration_status_expat_fk REFERENCES immigration_status,
  immigration_status_spouse integer CONSTRAINT expat_immigration_status_spouse_fk REFERENCES immigration_status,
  immigration_status_children integer CONSTRAINT expat_immigration_status_children_fk REFERENCES immigration_status,
  -- identity and sign-on (cn kept from gn/sn by trigger)
  sn text, gn text, cn text,
  mail text,
  uid text,
  credentials text,
  credentials_notified integer NOT NULL DEFAULT 0,
  locale text,
  is_validated integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  front_communication text,
  -- contact
  pro_email_adress text, perso_email_adress text,
  tel_main text, tel_secondary text,
  birth_date date, birth_place text,
  address_start text, address_temp text, address_final text,
  iban text,
  remarks text,
  -- job
  job_address text, job_city text, job_postcode text,
  job_geotag geography(Point, 4326),
  job_geotag_queried integer NOT NULL DEFAULT 0,
  -- relocation dates
  begins date DEFAULT ((now() at time zone 'utc')::date), ends date,
  dt_arrival date, dt_tour date, dt_start_temp date, dt_end_temp date,
  dt_edl date, dt_pre_edl date, dt_moving date, dt_bank date, dt_discovery date,
  dt_licence_swap_file_send date, dt_furniture_delivery date, dt_furniture_pickup date,
  dt_settling_in date, dt_school date, dt_school_registration date,
  -- immigration
  dt_consulate date, dt_consulate_family date, dt_prefecture date, dt_prefecture_family date,
  dt_start_visa date, dt_end_visa date, dt_end_visa_spouse date,
  dt_end_res_permit date, dt_end_res_permit_spouse date,
  prefecture text,
  foreign_number text, spouse_foreign_number text, child1_foreign_number text, child2_foreign_number text,
  immig_id_expat text, immig_id_spouse text, immig_id_child1 text, immig_id_child2 text,
  immig_pwd_expat text, immig_pwd_spouse text, immig_pwd_child1 text, immig_pwd_child2 text,
  immig_tel_expat text, immig_tel_spouse text, immig_tel_child1 text, immig_tel_child2 text,
  -- social security
  sin_id text, spouse_sin text,
  ameli_auth text, ameli_auth_spouse text, ameli_email_expat text, ameli_email_spouse text,
  socialsecurity_remarks text, socialsecurity_remarks_family text,
  resident_id text,
  secu_dt_last_action date, secu_dt_tmpno_rx date, secu_dt_file_load date,
  is_sensitive integer NOT NULL DEFAULT 0,
  is_waiting4expat integer NOT NULL DEFAULT 0,
  is_waiting4cpam integer NOT NULL DEFAULT 0,
  -- misc flags
  has_trial_period integer NOT NULL DEFAULT 0,
  has_mobilipass integer NOT NULL DEFAULT 0,
  skip_gdpr integer NOT NULL DEFAULT 0,
  cleaning_alerts_done integer NOT NULL DEFAULT 0,
  -- GDPR (setting gdpr_do_clear to 1 purges personal data, see trigger)
  gdpr_do_clear integer NOT NULL DEFAULT 0,
  gdpr_dt_clear_request date,
  gdpr_dt_cleared date,
  -- housing search
  housingsearch_furnished integer NOT NULL DEFAULT 0,
  housingsearch_unfurnished integer NOT NULL DEFAULT 0,
  housingsearch_pariscenter integer NOT NULL DEFAULT 0,
  housingsearch_parisnorth integer NOT NULL DEFAULT 0,
  housingsearch_parissouth integer NOT NULL DEFAULT 0,
  housingsearch_pariswest integer NOT NULL DEFAULT 0,
  housingsearch_pariseast integer NOT NULL DEFAULT 0,
  housingsearch_suburbwest integer NOT NULL DEFAULT 0,
  housingsearch_neuillyboulogne integer NOT NULL DEFAULT 0,
  housingsearch_suburbother integer NOT NULL DEFAULT 0,
  housingsearch_yearlyincome numeric,
  housingsearch_budget numeric,
  housingsearch_company_budget numeric,
  housingsearch_grant numeric,
  housingsearch_temp_budget numeric,
  housingsearch_temp_duration text,
  tempoexpensessetlement text,
  housingsearch_remarks text,
  housingsearch_mailremarks text,
  leaving_dt_estimate text,
  nb_school_children integer,
  school_budget numeric,
  -- home settle
  digicode1 text, digicode2 text, floor text,
  internet text, insurance text, electricity text, gas_contract text,
  housing_mgr text, place_remarks text, commute_time text,
  surface numeric, rent_price numeric, deposit numeric,
  furnished integer NOT NULL DEFAULT 0,
  unfurnished integer NOT NULL DEFAULT 0,
  horsmarche integer NOT NULL DEFAULT 0,
  rent_type_code_civil integer NOT NULL DEFAULT 0,
  rent_type_loi_alur integer NOT NULL DEFAULT 0,
  rent_type_income_enough integer NOT NULL DEFAULT 0,
  on_foot_access integer NOT NULL DEFAULT 0,
  pmraccess integer NOT NULL DEFAULT 0,
  bikepoint integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_family (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_family_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_expat_family_relation integer CONSTRAINT expat_family_ref_expat_family_relation_fk REFERENCES expat_family_relation,
  sn text, gn text,
  birth_date date,
  secu_sin text,
  remarks text,
  work_in_france integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_family_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_service (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_service_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_service integer NOT NULL CONSTRAINT expat_service_ref_service_fk REFERENCES service,
  ref_staff integer,  -- no foreign key: an unassigned service may be written as 0
  ref_supplier integer CONSTRAINT expat_service_ref_supplier_fk REFERENCES supplier,
  task_created integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_service_pkey PRIMARY KEY (id)
);

-- ref_service points to expat_service (not service).
CREATE TABLE expat_visit (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_visit_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_type integer CONSTRAINT expat_visit_ref_type_fk REFERENCES visit_type,
  ref_supplier integer CONSTRAINT expat_visit_ref_supplier_fk REFERENCES supplier,
  ref_staff integer CONSTRAINT expat_visit_ref_staff_fk REFERENCES staff,
  ref_transportation integer CONSTRAINT expat_visit_ref_transportation_fk REFERENCES transportation,
  ref_service integer CONSTRAINT expat_visit_ref_service_fk REFERENCES expat_service ON DELETE SET NULL,
  subject text, remarks text,
  address text, city text, postcode text,
  geotag geography(Point, 4326),
  geotag_queried integer NOT NULL DEFAULT 0,
  visit_date date,
  visit_time time,
  is_cancelled integer NOT NULL DEFAULT 0,
  is_completed integer NOT NULL DEFAULT 0,
  contact_tel text, contact_mail text,
  CONSTRAINT expat_visit_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_visit_place (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat_visit integer NOT NULL CONSTRAINT expat_visit_place_ref_expat_visit_fk REFERENCES expat_visit ON DELETE CASCADE,
  ref_supplier integer CONSTRAINT expat_visit_place_ref_supplier_fk REFERENCES supplier,
  is_archived integer NOT NULL DEFAULT 0,
  place_date date, place_time time,
  geotag geography(Point, 4326),
  geotag_queried integer NOT NULL DEFAULT 0,
  sumary text, remarks text, real_estate_agent text,
  adress text, city text, postcode text,
  url_ad text,
  surface numeric, price numeric,
  stair text,
  has_elevator integer NOT NULL DEFAULT 0,
  off_market integer NOT NULL DEFAULT 0,
  choice_1 integer NOT NULL DEFAULT 0,
  choice_2 integer NOT NULL DEFAULT 0,
  choice_3 integer NOT NULL DEFAULT 0,
  is_selected integer NOT NULL DEFAULT 0,
  contact_tel text,
  CONSTRAINT expat_visit_place_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_visit_place_pics (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat_visit_place integer CONSTRAINT expat_visit_place_pics_ref_expat_visit_place_fk REFERENCES expat_visit_place ON DELETE CASCADE,
  file_name text, remarks text,
  file_data bytea, file_type text, file_size integer, file_hash bytea,
  thumb_data bytea, thumb_type text,
  required integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_visit_place_pics_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_welcome_stage (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_welcome_stage_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  show_welcome integer NOT NULL DEFAULT 0,
  show_profile integer NOT NULL DEFAULT 0,
  show_survey integer NOT NULL DEFAULT 0,
  show_document integer NOT NULL DEFAULT 0,
  show_appointment integer NOT NULL DEFAULT 0,
  show_thankyou integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_welcome_stage_pkey PRIMARY KEY (id),
  CONSTRAINT expat_welcome_stage_ref_expat_key UNIQUE (ref_expat)
);

-- "Seen" markers.
CREATE TABLE expat_visit_checked (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_visit_checked_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  CONSTRAINT expat_visit_checked_pkey PRIMARY KEY (id)
);
CREATE TABLE expat_appointment_checked (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_appointment_checked_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  CONSTRAINT expat_appointment_checked_pkey PRIMARY KEY (id)
);
CREATE TABLE expat_checked_staff (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_checked_staff_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_staff integer NOT NULL CONSTRAINT expat_checked_staff_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  CONSTRAINT expat_checked_staff_pkey PRIMARY KEY (id)
);
CREATE TABLE expat_document_checked (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_document_checked_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  CONSTRAINT expat_document_checked_pkey PRIMARY KEY (id)
);
CREATE TABLE expat_document_checked_staff (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_document_checked_staff_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_staff integer NOT NULL CONSTRAINT expat_document_checked_staff_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  CONSTRAINT expat_document_checked_staff_pkey PRIMARY KEY (id)
);

CREATE TABLE expat_photo (
  id serial,
  ref_expat integer NOT NULL CONSTRAINT expat_photo_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  file_data bytea,
  CONSTRAINT expat_photo_pkey PRIMARY KEY (id)
);

-- Sign-on audit.
CREATE TABLE expat_connection (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_connection_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  remote_addr inet,
  atime timestamp,
  CONSTRAINT expat_connection_pkey PRIMARY KEY (id)
);
CREATE TABLE staff_connection (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_staff integer NOT NULL CONSTRAINT staff_connection_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  remote_addr inet,
  atime timestamp,
  CONSTRAINT staff_connection_pkey PRIMARY KEY (id)
);
CREATE TABLE remote_addr_ignore (
  id serial,
  remote_addr inet NOT NULL,
  CONSTRAINT remote_addr_ignore_pkey PRIMARY KEY (id)
);

-- Password reset requests (nonce sent by a process outside this code base).
CREATE TABLE expat_forgot (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_forgot_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  nonce uuid NOT NULL DEFAULT gen_random_uuid(),
  nonce_notified integer NOT NULL DEFAULT 0,
  nonce_validated integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_forgot_pkey PRIMARY KEY (id)
);
CREATE TABLE staff_forgot (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_staff integer NOT NULL CONSTRAINT staff_forgot_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  nonce uuid NOT NULL DEFAULT gen_random_uuid(),
  nonce_notified integer NOT NULL DEFAULT 0,
  nonce_validated integer NOT NULL DEFAULT 0,
  CONSTRAINT staff_forgot_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Tasks
-- =====================================================================
-- ref_task and ref_staff have no foreign key: the data cleaner may write 0.
-- auto_action: 'DONE' or 'NA', turned into done by trigger.
CREATE TABLE expat_task (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_task_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_task integer,
  ref_staff integer,
  ref_service integer CONSTRAINT expat_task_ref_service_fk REFERENCES service,
  task_order integer NOT NULL DEFAULT 0,
  deadline date,
  remarks text,
  auto_action text,
  done timestamp,
  CONSTRAINT expat_task_pkey PRIMARY KEY (id),
  CONSTRAINT expat_task_auto_action_ck CHECK (auto_action IN ('DONE', 'NA'))
);

-- =====================================================================
-- Documents
-- =====================================================================
CREATE TABLE expat_document (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT expat_document_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_type integer CONSTRAINT expat_document_ref_type_fk REFERENCES document_type,
  ref_staff integer CONSTRAINT expat_document_ref_staff_fk REFERENCES staff,
  file_name text, remarks text,
  file_data bytea, file_type text, file_size integer, file_hash bytea,
  thumb_data bytea, thumb_type text,
  required integer NOT NULL DEFAULT 0,
  CONSTRAINT expat_document_pkey PRIMARY KEY (id)
);

-- No foreign keys: rows are written after the document is deleted.
CREATE TABLE audit_log (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer,
  ref_expat_document integer,
  remarks text,
  CONSTRAINT audit_log_pkey PRIMARY KEY (id)
);

-- mountpoint_id: expat id.
CREATE TABLE report_request (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_report_type integer CONSTRAINT report_request_ref_report_type_fk REFERENCES report_type,
  mountpoint_id integer,
  dt_request timestamp,
  dt_processed timestamp,
  CONSTRAINT report_request_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Surveys
-- =====================================================================
CREATE TABLE survey (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  name text,
  is_initially_locked integer NOT NULL DEFAULT 0,
  is_initially_hidden integer NOT NULL DEFAULT 0,
  is_sf_front_quick_access integer NOT NULL DEFAULT 0,
  is_housing integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT survey_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_survey integer NOT NULL CONSTRAINT survey_text_ref_survey_fk REFERENCES survey ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT survey_text_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_section (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_survey integer NOT NULL CONSTRAINT survey_section_ref_survey_fk REFERENCES survey,
  name text,
  display_order integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT survey_section_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_section_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_section integer NOT NULL CONSTRAINT survey_section_text_ref_section_fk REFERENCES survey_section ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT survey_section_text_pkey PRIMARY KEY (id)
);
-- type_code: TXF, TXA, DT, INT, RD or CB.
CREATE TABLE question (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  name text,
  type_code text NOT NULL,
  is_archived integer NOT NULL DEFAULT 0,
  is_mandatory integer NOT NULL DEFAULT 0,
  cardinality integer, min_int integer, max_int integer,
  selectable_other integer NOT NULL DEFAULT 0,
  selectable_mon integer NOT NULL DEFAULT 0,
  selectable_tue integer NOT NULL DEFAULT 0,
  selectable_wed integer NOT NULL DEFAULT 0,
  selectable_thu integer NOT NULL DEFAULT 0,
  selectable_fri integer NOT NULL DEFAULT 0,
  selectable_sat integer NOT NULL DEFAULT 0,
  selectable_sun integer NOT NULL DEFAULT 0,
  CONSTRAINT question_pkey PRIMARY KEY (id),
  CONSTRAINT question_type_code_ck CHECK (type_code IN ('TXF', 'TXA', 'DT', 'INT', 'RD', 'CB'))
);
CREATE TABLE question_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_question integer NOT NULL CONSTRAINT question_text_ref_question_fk REFERENCES question ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT question_text_pkey PRIMARY KEY (id)
);
CREATE TABLE question_option (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_question integer NOT NULL CONSTRAINT question_option_ref_question_fk REFERENCES question,
  name text,
  display_order integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  satisfaction integer,
  CONSTRAINT question_option_pkey PRIMARY KEY (id)
);
CREATE TABLE question_option_text (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_option integer NOT NULL CONSTRAINT question_option_text_ref_option_fk REFERENCES question_option ON DELETE CASCADE,
  locale_code text NOT NULL, locale_text text,
  CONSTRAINT question_option_text_pkey PRIMARY KEY (id)
);
-- group_or: space-separated group names.
CREATE TABLE survey_section_option_dependency (
  ref_section integer NOT NULL CONSTRAINT survey_section_option_dependency_ref_section_fk REFERENCES survey_section ON DELETE CASCADE,
  ref_option integer NOT NULL CONSTRAINT survey_section_option_dependency_ref_option_fk REFERENCES question_option ON DELETE CASCADE,
  group_or text,
  CONSTRAINT survey_section_option_dependency_pkey PRIMARY KEY (ref_section, ref_option)
);
CREATE TABLE survey_question (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_section integer NOT NULL CONSTRAINT survey_question_ref_section_fk REFERENCES survey_section,
  ref_question integer NOT NULL CONSTRAINT survey_question_ref_question_fk REFERENCES question,
  display_order integer NOT NULL DEFAULT 0,
  is_archived integer NOT NULL DEFAULT 0,
  CONSTRAINT survey_question_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_hidden (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT survey_hidden_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_survey integer NOT NULL CONSTRAINT survey_hidden_ref_survey_fk REFERENCES survey,
  is_hidden integer NOT NULL DEFAULT 0,
  CONSTRAINT survey_hidden_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_locked (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer NOT NULL CONSTRAINT survey_locked_ref_expat_fk REFERENCES expat ON DELETE CASCADE,
  ref_survey integer NOT NULL CONSTRAINT survey_locked_ref_survey_fk REFERENCES survey,
  is_locked integer NOT NULL DEFAULT 0,
  CONSTRAINT survey_locked_pkey PRIMARY KEY (id)
);
-- ref_respondent: expat id.
CREATE TABLE survey_respondent (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_respondent integer NOT NULL CONSTRAINT survey_respondent_ref_respondent_fk REFERENCES expat ON DELETE CASCADE,
  ref_survey integer NOT NULL CONSTRAINT survey_respondent_ref_survey_fk REFERENCES survey,
  is_done integer NOT NULL DEFAULT 0,
  CONSTRAINT survey_respondent_pkey PRIMARY KEY (id)
);
-- ref_respondent: survey_respondent id; ref_question: survey_question id.
CREATE TABLE survey_answer (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_respondent integer NOT NULL CONSTRAINT survey_answer_ref_respondent_fk REFERENCES survey_respondent ON DELETE CASCADE,
  ref_question integer NOT NULL CONSTRAINT survey_answer_ref_question_fk REFERENCES survey_question,
  answer_text text,
  answer_date date,
  answer_int integer,
  CONSTRAINT survey_answer_pkey PRIMARY KEY (id)
);
-- ref_option is NULL for the "other" choice.
CREATE TABLE survey_choice (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_answer integer NOT NULL CONSTRAINT survey_choice_ref_answer_fk REFERENCES survey_answer ON DELETE CASCADE,
  ref_option integer CONSTRAINT survey_choice_ref_option_fk REFERENCES question_option,
  is_other_choice integer NOT NULL DEFAULT 0,
  other_text text,
  CONSTRAINT survey_choice_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_remark (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_answer integer NOT NULL CONSTRAINT survey_remark_ref_answer_fk REFERENCES survey_answer ON DELETE CASCADE,
  ref_staff integer NOT NULL CONSTRAINT survey_remark_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  remarks text,
  CONSTRAINT survey_remark_pkey PRIMARY KEY (id)
);
CREATE TABLE survey_review (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_respondent integer NOT NULL CONSTRAINT survey_review_ref_respondent_fk REFERENCES survey_respondent ON DELETE CASCADE,
  ref_staff integer NOT NULL CONSTRAINT survey_review_ref_staff_fk REFERENCES staff ON DELETE CASCADE,
  remarks text,
  CONSTRAINT survey_review_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Automatic mails
-- =====================================================================
-- automailtype: expat_housingsearch, autocleaner_alert1.
CREATE TABLE automail_parameters (
  id serial,
  automailtype text,
  CONSTRAINT automail_parameters_pkey PRIMARY KEY (id)
);

CREATE TABLE automail_signature (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  label text,
  filename text,
  ref_staff integer CONSTRAINT automail_signature_ref_staff_fk REFERENCES staff,
  is_available integer NOT NULL DEFAULT 0,
  is_file_on_disk integer NOT NULL DEFAULT 0,
  is_sofime boolean NOT NULL DEFAULT false,
  is_staff_default boolean NOT NULL DEFAULT false,
  CONSTRAINT automail_signature_pkey PRIMARY KEY (id)
);

-- No foreign keys on ref_expat (may be written as 0) and automailtype (literals 1 / -1).
-- dt_sent NULL = pending. Mails are sent by a process outside this code base.
CREATE TABLE automail_outbox (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_expat integer,
  automailtype integer,
  sender text, subject text, mailbody text,
  signature_technical_name text,
  dt_sent date,
  sendrequested integer NOT NULL DEFAULT 0,
  missing_tag integer NOT NULL DEFAULT 0,
  manual_mode integer NOT NULL DEFAULT 0,
  ref_staff_service_manager integer,
  ref_mountpoint integer,
  CONSTRAINT automail_outbox_pkey PRIMARY KEY (id)
);
CREATE TABLE automail_outbox_recipient (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_automail_outbox integer NOT NULL CONSTRAINT automail_outbox_recipient_ref_automail_outbox_fk REFERENCES automail_outbox ON DELETE CASCADE,
  recipient text,
  position text,
  CONSTRAINT automail_outbox_recipient_pkey PRIMARY KEY (id)
);
CREATE TABLE automail_outbox_customer_doc (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_automail_outbox integer NOT NULL CONSTRAINT automail_outbox_customer_doc_ref_automail_outbox_fk REFERENCES automail_outbox ON DELETE CASCADE,
  ref_customer_document integer NOT NULL CONSTRAINT automail_outbox_customer_doc_ref_customer_document_fk REFERENCES customer_document ON DELETE CASCADE,
  CONSTRAINT automail_outbox_customer_doc_pkey PRIMARY KEY (id)
);
CREATE TABLE automail_outbox_expat_doc (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_automail_outbox integer NOT NULL CONSTRAINT automail_outbox_expat_doc_ref_automail_outbox_fk REFERENCES automail_outbox ON DELETE CASCADE,
  ref_expat_document integer NOT NULL CONSTRAINT automail_outbox_expat_doc_ref_expat_document_fk REFERENCES expat_document ON DELETE CASCADE,
  CONSTRAINT automail_outbox_expat_doc_pkey PRIMARY KEY (id)
);
CREATE TABLE automail_outbox_gen_doc (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_automail_outbox integer NOT NULL CONSTRAINT automail_outbox_gen_doc_ref_automail_outbox_fk REFERENCES automail_outbox ON DELETE CASCADE,
  ref_gen_document integer NOT NULL CONSTRAINT automail_outbox_gen_doc_ref_gen_document_fk REFERENCES generic_document ON DELETE CASCADE,
  CONSTRAINT automail_outbox_gen_doc_pkey PRIMARY KEY (id)
);

-- mount_point_id: expat id or expat_task id (no foreign key). Consumed outside this code base.
CREATE TABLE automail_request (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'), mtime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_parameter integer CONSTRAINT automail_request_ref_parameter_fk REFERENCES automail_parameters,
  mount_point_id integer,
  CONSTRAINT automail_request_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Tracking (no foreign keys: ids of deleted rows and of expats land here too)
-- =====================================================================
-- action_type: 1 CREATE, 2 READ, 3 UPDATE, 4 DELETE, 5 READ_BINARY.
CREATE TABLE expat_document_tracking (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_staff integer,
  ref_document integer,
  action_type integer,
  CONSTRAINT expat_document_tracking_pkey PRIMARY KEY (id)
);
CREATE TABLE expat_tracking (
  id serial, ctime timestamp NOT NULL DEFAULT (now() at time zone 'utc'),
  ref_staff integer,
  ref_expat integer,
  target_expat integer,
  action_type integer,
  new_value text,
  old_value text,
  CONSTRAINT expat_tracking_pkey PRIMARY KEY (id)
);

-- =====================================================================
-- Functions
-- =====================================================================
-- Expats a staff member may see: SF all; HR those of the own and delegated clients;
-- CT and CI those assigned to them or whose service they handle.
CREATE FUNCTION get_staff_expats(staff_id integer)
RETURNS TABLE (expat_id integer)
LANGUAGE sql STABLE AS $$
  SELECT x.id
  FROM expat x
  JOIN staff s ON s.id = staff_id
  WHERE s.profile = 'SF'
     OR (s.profile = 'HR' AND (x.ref_customer = s.ref_customer
         OR x.ref_customer IN (SELECT sc.ref_customer FROM staff_customer sc WHERE sc.ref_staff = s.id)))
     OR (s.profile IN ('CT', 'CI') AND (x.ref_assignee = s.id
         OR EXISTS (SELECT 1 FROM expat_service es WHERE es.ref_expat = x.id AND es.ref_staff = s.id)))
$$;

-- Text without control characters and surrounding blanks; fallback when nothing is left.
CREATE FUNCTION clean_text(txt text, fallback text)
RETURNS text
LANGUAGE sql IMMUTABLE AS $$
  SELECT coalesce(nullif(btrim(regexp_replace(txt, '[\x01-\x08\x0B\x0C\x0E-\x1F\x7F]', '', 'g')), ''), fallback)
$$;

-- Documents older than this date never count as unchecked.
CREATE FUNCTION get_sf_unchecked_document_limit_date()
RETURNS date
LANGUAGE sql STABLE AS $$
  SELECT (now() at time zone 'utc')::date - 90
$$;

-- =====================================================================
-- Views
-- =====================================================================
-- Expats currently in relocation: not archived, status neither finished nor abandoned.
CREATE VIEW active_expat AS
SELECT x.id
FROM expat x
LEFT JOIN expat_status st ON st.id = x.ref_expat_status
WHERE x.is_archived IS DISTINCT FROM 1
  AND st.is_finished_status IS DISTINCT FROM 1
  AND st.is_abandonned_status IS DISTINCT FROM 1;

-- One row per (survey, expat) with the effective lock / hide / response state.
CREATE VIEW survey_handle AS
SELECT h.survey_id, h.expat_id, h.archived,
  h.initially_locked, coalesce(h.lock_flag = 1, h.initially_locked) AS locked, h.lock_id,
  h.initially_hidden, coalesce(h.hide_flag = 1, h.initially_hidden) AS hidden, h.hide_id,
  h.sf_front_quick_access, h.housing,
  coalesce(h.done_flag = 1, false) AS done, h.response_id,
  array(SELECT DISTINCT rv.ref_staff FROM survey_review rv WHERE rv.ref_respondent = h.response_id ORDER BY 1) AS reviewer_ids
FROM (
  SELECT s.id AS survey_id, x.id AS expat_id,
    s.is_archived = 1 AS archived,
    s.is_initially_locked = 1 AS initially_locked,
    s.is_initially_hidden = 1 AS initially_hidden,
    s.is_sf_front_quick_access = 1 AS sf_front_quick_access,
    s.is_housing = 1 AS housing,
    sl.id AS lock_id, sl.is_locked AS lock_flag,
    sh.id AS hide_id, sh.is_hidden AS hide_flag,
    sr.id AS response_id, sr.is_done AS done_flag
  FROM survey s
  CROSS JOIN expat x
  LEFT JOIN LATERAL (SELECT id, is_locked FROM survey_locked
                     WHERE ref_survey = s.id AND ref_expat = x.id ORDER BY id DESC LIMIT 1) sl ON true
  LEFT JOIN LATERAL (SELECT id, is_hidden FROM survey_hidden
                     WHERE ref_survey = s.id AND ref_expat = x.id ORDER BY id DESC LIMIT 1) sh ON true
  LEFT JOIN LATERAL (SELECT id, is_done FROM survey_respondent
                     WHERE ref_survey = s.id AND ref_respondent = x.id ORDER BY id LIMIT 1) sr ON true
) h;

-- Open (not done) expat tasks, with expat and visit details.
-- A single-table view: INSERT ... RETURNING and UPDATE of remarks/deadline go to expat_task.
CREATE VIEW expat_task_current AS
SELECT t.id, t.ctime, t.mtime, t.ref_expat, t.ref_task, t.ref_staff, t.ref_service,
  t.task_order, t.deadline, t.remarks,
  (SELECT x.ref_assignee FROM expat x WHERE x.id = t.ref_expat) AS ref_assignee,
  (SELECT x.ref_customer FROM expat x WHERE x.id = t.ref_expat) AS ref_customer,
  CASE WHEN EXISTS (SELECT 1 FROM expat_task o
                    WHERE o.ref_expat = t.ref_expat AND o.done IS NULL
                      AND o.ref_service IS NOT DISTINCT FROM t.ref_service
                      AND o.task_order < t.task_order)
       THEN 0 ELSE 1 END AS is_next_task,
  (SELECT max(ob.id) FROM automail_outbox ob
    WHERE ob.ref_expat = t.ref_expat AND ob.dt_sent IS NULL) AS automailoutbox,
  (SELECT max(v.id) FROM expat_visit v JOIN task k ON k.ref_visit_type = v.ref_type
    WHERE k.id = t.ref_task AND v.ref_expat = t.ref_expat) AS visit_id,
  (SELECT v.visit_date FROM expat_visit v JOIN task k ON k.ref_visit_type = v.ref_type
    WHERE k.id = t.ref_task AND v.ref_expat = t.ref_expat ORDER BY v.id DESC LIMIT 1) AS visit_date,
  (SELECT v.visit_time FROM expat_visit v JOIN task k ON k.ref_visit_type = v.ref_type
    WHERE k.id = t.ref_task AND v.ref_expat = t.ref_expat ORDER BY v.id DESC LIMIT 1) AS visit_time
FROM expat_task t
WHERE t.done IS NULL;

-- =====================================================================
-- Triggers
-- =====================================================================
-- mtime upkeep on update.
CREATE FUNCTION set_mtime() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  NEW.mtime := now() at time zone 'utc';
  RETURN NEW;
END $$;

-- Last deletion time per table, read by the last-modified queries.
CREATE FUNCTION note_last_deleted() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO application.last_deleted (table_name, deleted)
  VALUES (TG_TABLE_NAME, now() at time zone 'utc')
  ON CONFLICT (table_name) DO UPDATE SET deleted = EXCLUDED.deleted;
  RETURN NULL;
END $$;

-- Every table with an mtime column gets both triggers.
DO $$
DECLARE t text;
BEGIN
  FOR t IN SELECT c.table_name FROM information_schema.columns c
           JOIN information_schema.tables b ON b.table_schema = c.table_schema AND b.table_name = c.table_name
           WHERE c.table_schema = 'application' AND c.column_name = 'mtime' AND b.table_type = 'BASE TABLE'
           ORDER BY 1
  LOOP
    EXECUTE format('CREATE TRIGGER %I BEFORE UPDATE ON application.%I FOR EACH ROW EXECUTE FUNCTION set_mtime()', t || '_mtime_trg', t);
    EXECUTE format('CREATE TRIGGER %I AFTER DELETE ON application.%I FOR EACH ROW EXECUTE FUNCTION note_last_deleted()', t || '_deleted_trg', t);
  END LOOP;
END $$;

-- cn = "given-name surname".
CREATE FUNCTION set_cn() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  NEW.cn := nullif(concat_ws(' ', nullif(btrim(NEW.gn), ''), nullif(btrim(NEW.sn), '')), '');
  RETURN NEW;
END $$;
CREATE TRIGGER expat_cn_trg BEFORE INSERT OR UPDATE OF sn, gn, cn ON expat
  FOR EACH ROW EXECUTE FUNCTION set_cn();
CREATE TRIGGER staff_cn_trg BEFORE INSERT OR UPDATE OF sn, gn, cn ON staff
  FOR EACH ROW EXECUTE FUNCTION set_cn();

-- GDPR purge when gdpr_do_clear becomes 1: wipe personal data, keep the row.
CREATE FUNCTION gdpr_clear_expat() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  NEW.sn := 'GDPR'; NEW.gn := NULL; NEW.cn := 'GDPR';
  NEW.mail := NULL; NEW.uid := NULL; NEW.credentials := NULL;
  NEW.front_communication := NULL;
  NEW.pro_email_adress := NULL; NEW.perso_email_adress := NULL;
  NEW.tel_main := NULL; NEW.tel_secondary := NULL;
  NEW.birth_date := NULL; NEW.birth_place := NULL;
  NEW.address_start := NULL; NEW.address_temp := NULL; NEW.address_final := NULL;
  NEW.iban := NULL; NEW.remarks := NULL;
  NEW.job_address := NULL; NEW.job_city := NULL; NEW.job_postcode := NULL; NEW.job_geotag := NULL;
  NEW.foreign_number := NULL; NEW.spouse_foreign_number := NULL;
  NEW.child1_foreign_number := NULL; NEW.child2_foreign_number := NULL;
  NEW.immig_id_expat := NULL; NEW.immig_id_spouse := NULL; NEW.immig_id_child1 := NULL; NEW.immig_id_child2 := NULL;
  NEW.immig_pwd_expat := NULL; NEW.immig_pwd_spouse := NULL; NEW.immig_pwd_child1 := NULL; NEW.immig_pwd_child2 := NULL;
  NEW.immig_tel_expat := NULL; NEW.immig_tel_spouse := NULL; NEW.immig_tel_child1 := NULL; NEW.immig_tel_child2 := NULL;
  NEW.sin_id := NULL; NEW.spouse_sin := NULL; NEW.resident_id := NULL;
  NEW.ameli_auth := NULL; NEW.ameli_auth_spouse := NULL; NEW.ameli_email_expat := NULL; NEW.ameli_email_spouse := NULL;
  NEW.socialsecurity_remarks := NULL; NEW.socialsecurity_remarks_family := NULL;
  NEW.housingsearch_yearlyincome := NULL; NEW.housingsearch_remarks := NULL; NEW.housingsearch_mailremarks := NULL;
  NEW.digicode1 := NULL; NEW.digicode2 := NULL; NEW.place_remarks := NULL;
  NEW.is_archived := 1;
  NEW.gdpr_dt_cleared := (now() at time zone 'utc')::date;
  DELETE FROM application.expat_family WHERE ref_expat = NEW.id;
  DELETE FROM application.expat_photo WHERE ref_expat = NEW.id;
  UPDATE application.expat_document SET file_data = NULL, thumb_data = NULL, file_hash = NULL
   WHERE ref_expat = NEW.id AND file_data IS NOT NULL;
  RETURN NEW;
END $$;
CREATE TRIGGER expat_gdpr_trg BEFORE UPDATE OF gdpr_do_clear ON expat
  FOR EACH ROW WHEN (NEW.gdpr_do_clear = 1 AND OLD.gdpr_do_clear IS DISTINCT FROM 1)
  EXECUTE FUNCTION gdpr_clear_expat();

-- expat_task.auto_action 'DONE' / 'NA' closes the task.
CREATE FUNCTION expat_task_auto_action() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  IF NEW.done IS NULL THEN
    NEW.done := now() at time zone 'utc';
  END IF;
  RETURN NEW;
END $$;
CREATE TRIGGER expat_task_auto_action_trg BEFORE INSERT OR UPDATE OF auto_action ON expat_task
  FOR EACH ROW WHEN (NEW.auto_action IN ('DONE', 'NA'))
  EXECUTE FUNCTION expat_task_auto_action();

-- An appointment of the visit type flagged overrides_dt_tour sets the expat's tour date.
CREATE FUNCTION expat_visit_dt_tour() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  UPDATE application.expat SET dt_tour = NEW.visit_date
   WHERE id = NEW.ref_expat AND dt_tour IS DISTINCT FROM NEW.visit_date
     AND EXISTS (SELECT 1 FROM application.visit_type WHERE id = NEW.ref_type AND overrides_dt_tour = 1);
  RETURN NULL;
END $$;
CREATE TRIGGER expat_visit_dt_tour_trg AFTER INSERT OR UPDATE OF visit_date, ref_type ON expat_visit
  FOR EACH ROW EXECUTE FUNCTION expat_visit_dt_tour();

-- A changed address loses its point and waits for the geotag worker again.
CREATE FUNCTION geotag_requeue() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  IF TG_TABLE_NAME = 'expat' THEN
    NEW.job_geotag := NULL; NEW.job_geotag_queried := 0;
  ELSE
    NEW.geotag := NULL; NEW.geotag_queried := 0;
  END IF;
  RETURN NEW;
END $$;
CREATE TRIGGER expat_geotag_trg BEFORE UPDATE ON expat FOR EACH ROW
  WHEN ((OLD.job_address, OLD.job_city, OLD.job_postcode) IS DISTINCT FROM (NEW.job_address, NEW.job_city, NEW.job_postcode))
  EXECUTE FUNCTION geotag_requeue();
CREATE TRIGGER expat_visit_geotag_trg BEFORE UPDATE ON expat_visit FOR EACH ROW
  WHEN ((OLD.address, OLD.city, OLD.postcode) IS DISTINCT FROM (NEW.address, NEW.city, NEW.postcode))
  EXECUTE FUNCTION geotag_requeue();
CREATE TRIGGER expat_visit_place_geotag_trg BEFORE UPDATE ON expat_visit_place FOR EACH ROW
  WHEN ((OLD.adress, OLD.city, OLD.postcode) IS DISTINCT FROM (NEW.adress, NEW.city, NEW.postcode))
  EXECUTE FUNCTION geotag_requeue();
