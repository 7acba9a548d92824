-- Reference rows the application needs (load after schema.sql).
-- Ids are explicit where the code or other rows rely on them; sequences are reset at the end.
-- Translations: locale_code is always 'fr_FR' or 'en_GB'.

\set ON_ERROR_STOP 1
SET client_encoding = 'UTF8';
SET search_path = application, public;
BEGIN;

-- System configuration
INSERT INTO openage.sys_config (property_name, property_value) VALUES
  ('frontoffice.client.url', 'http://localhost:8080/relocation/');

-- Genders
INSERT INTO gender (id, label) VALUES (1, 'Female'), (2, 'Male');
INSERT INTO gender_text (ref_gender, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Femme'), (1, 'en_GB', 'Female'),
  (2, 'fr_FR', 'Homme'), (2, 'en_GB', 'Male');

-- Family relations (id 1 = spouse, used by the code)
INSERT INTO expat_family_relation (id, label) VALUES (1, 'Spouse'), (2, 'Child');
INSERT INTO expat_family_relation_text (ref_expat_family_relation, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Conjoint'), (1, 'en_GB', 'Spouse'),
  (2, 'fr_FR', 'Enfant'),   (2, 'en_GB', 'Child');

-- Relocation statuses: one starting, one finished, one abandoned
INSERT INTO expat_status (id, label, is_starting_status, is_finished_status, is_abandonned_status, is_comeback_status) VALUES
  (1, 'New',         1, 0, 0, 0),
  (2, 'In progress', 0, 0, 0, 0),
  (3, 'Finished',    0, 1, 0, 0),
  (4, 'Abandoned',   0, 0, 1, 0),
  (5, 'Come-back',   0, 0, 0, 1);

-- Relocation reasons
INSERT INTO relo_cause (id, label) VALUES (1, 'Transfer'), (2, 'New hire');
INSERT INTO relo_cause_text (ref_relo_cause, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Mutation'),     (1, 'en_GB', 'Transfer'),
  (2, 'fr_FR', 'Recrutement'),  (2, 'en_GB', 'New hire');

-- Who pays the agency
INSERT INTO agency_paid_by (id, label) VALUES (1, 'Employer'), (2, 'Expatriate');
INSERT INTO agency_paid_by_text (ref_agency_paid_by, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Employeur'), (1, 'en_GB', 'Employer'),
  (2, 'fr_FR', 'Expatrié'),  (2, 'en_GB', 'Expatriate');

-- Rent modes (technicallabel must be company, grant or personal)
INSERT INTO expat_rent_mode (id, label, technicallabel) VALUES
  (1, 'Company lease', 'company'), (2, 'Housing grant', 'grant'), (3, 'Personal lease', 'personal');

-- Lease types
INSERT INTO lease_type (id, label, display_order, indicate_budget, indicate_company_budget, indicate_grant) VALUES
  (1, 'Company lease',  1, 0, 1, 0),
  (2, 'Personal lease', 2, 1, 0, 1);

-- Rent termination senders
INSERT INTO rent_termination_sender (id, label) VALUES (1, 'Tenant'), (2, 'Landlord');
INSERT INTO rent_termination_sender_text (ref_rent_termination_sender, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Locataire'),    (1, 'en_GB', 'Tenant'),
  (2, 'fr_FR', 'Propriétaire'), (2, 'en_GB', 'Landlord');

-- Small lookups
INSERT INTO energy_class (id, label) VALUES (1, 'A'), (2, 'B'), (3, 'C'), (4, 'D'), (5, 'E'), (6, 'F'), (7, 'G');
INSERT INTO rent_guarantee (id, label) VALUES (1, 'Visale'), (2, 'Personal guarantor');
INSERT INTO paperless_status (id, label) VALUES (1, 'Not started'), (2, 'In progress'), (3, 'Done');
INSERT INTO immigration_status (id, label) VALUES (1, 'Talent passport'), (2, 'Employee'), (3, 'Visitor');
INSERT INTO transportation (id, label) VALUES (1, 'Car'), (2, 'Public transport'), (3, 'On foot');

-- Countries and call codes
INSERT INTO country (id, label) VALUES
  (1, 'France'), (2, 'United Kingdom'), (3, 'United States'), (4, 'Germany'), (5, 'India'), (6, 'Japan');
INSERT INTO country_text (ref_country, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'France'),      (1, 'en_GB', 'France'),
  (2, 'fr_FR', 'Royaume-Uni'), (2, 'en_GB', 'United Kingdom'),
  (3, 'fr_FR', 'États-Unis'),  (3, 'en_GB', 'United States'),
  (4, 'fr_FR', 'Allemagne'),   (4, 'en_GB', 'Germany'),
  (5, 'fr_FR', 'Inde'),        (5, 'en_GB', 'India'),
  (6, 'fr_FR', 'Japon'),       (6, 'en_GB', 'Japan');
INSERT INTO tel_zone (id, ref_country, zone_prefix) VALUES
  (1, 1, '+33'), (2, 2, '+44'), (3, 3, '+1'), (4, 4, '+49'), (5, 5, '+91'), (6, 6, '+81');

-- Supplier types
INSERT INTO supplier_type (id, label, is_rea) VALUES
  (1, 'Real estate agency', 1), (2, 'Bank', 0), (3, 'School', 0), (4, 'Removal company', 0), (5, 'Temporary housing', 0);

-- Service categories
INSERT INTO service_category (id, label) VALUES (1, 'Housing'), (2, 'Administration'), (3, 'Settling in');
INSERT INTO service_category_text (ref_service_category, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Logement'),       (1, 'en_GB', 'Housing'),
  (2, 'fr_FR', 'Administratif'),  (2, 'en_GB', 'Administration'),
  (3, 'fr_FR', 'Installation'),   (3, 'en_GB', 'Settling in');

-- Services: service_code values are those 015_status knows.
-- Id 9 is hard-coded (abandoned relocations); id 16 is added to every new relocation.
INSERT INTO service (id, label, service_code, ref_service_category, internal, auto_add_at_start,
                     show_prestation, show_in_mesrelocations, is_home_search, is_temp_home_search,
                     is_departure_help, is_intl_school, requirestelcall) VALUES
  (1,  'Home search',          'housing',            1, 0, 0, 1, 1, 1, false, 0, 0, 1),
  (2,  'Temporary housing',    'tempHousing',        1, 0, 0, 1, 1, 0, true,  0, 0, 0),
  (3,  'Bank account',         'bank',               3, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (4,  'Immigration',          'immigration',        2, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (5,  'Family immigration',   'immigrationFamily',  2, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (6,  'Social security',      'ExpatSocialSec',     2, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (7,  'Moving',               'moving',             3, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (8,  'School search',        'school',             3, 0, 0, 1, 1, 0, false, 0, 1, 0),
  (9,  'Follow-up',            NULL,                 NULL, 1, 0, 0, 0, 0, false, 0, 0, 0),
  (10, 'Discovery day',        'discovery',          3, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (11, 'Departure',            'departure',          1, 0, 0, 1, 1, 0, false, 1, 0, 0),
  (12, 'Tax number',           'tax_id',             2, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (13, 'Driving licence swap', 'licence_swap',       2, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (14, 'Furniture rental',     'furniture',          1, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (15, 'School registration',  'schoolRegistration', 3, 0, 0, 1, 1, 0, false, 0, 0, 0),
  (16, 'Relocation file',      NULL,                 NULL, 1, 1, 0, 0, 0, false, 0, 0, 0);
INSERT INTO service_text (ref_service, locale_code, locale_text, locale_desc, locale_desc_hr)
SELECT s.id, l.code, s.label, s.label, s.label FROM service s CROSS JOIN (VALUES ('fr_FR'), ('en_GB')) AS l(code);

-- Visit types: at most one row per overrides_* flag
INSERT INTO visit_type (id, label, use_places, overrides_dt_visit, overrides_dt_tour, overrides_dt_prefecture,
                        overrides_dt_consulate, overrides_dt_visa, overrides_dt_end_res_permit,
                        overrides_dt_end_visa_spouse, overrides_dt_end_res_permit_spouse,
                        overrides_dt_prefecture_family, overrides_dt_consulate_family,
                        overrides_dt_end_temp, overrides_dt_moving) VALUES
  (1,  'Housing tour',                   1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
  (2,  'Prefecture appointment',         0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),
  (3,  'Consulate appointment',          0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0),
  (4,  'Visa end',                       0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0),
  (5,  'Residence permit end',           0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0),
  (6,  'Spouse visa end',                0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0),
  (7,  'Spouse residence permit end',    0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0),
  (8,  'Family prefecture appointment',  0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0),
  (9,  'Family consulate appointment',   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0),
  (10, 'Temporary housing end',          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0),
  (11, 'Moving day',                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),
  (12, 'Other appointment',              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
INSERT INTO visit_type_text (ref_visit_type, locale_code, locale_text)
SELECT v.id, l.code, v.label FROM visit_type v CROSS JOIN (VALUES ('fr_FR'), ('en_GB')) AS l(code);

-- Tasks of the services (free tasks per staff member belong to the staff data)
INSERT INTO task (id, label, ref_service, task_order, ref_visit_type, validates_appointment) VALUES
  (1, 'Call the expatriate',           1, 1, NULL, 0),
  (2, 'Organise the housing tour',     1, 2, 1,    1),
  (3, 'Sign the lease',                1, 3, NULL, 0),
  (4, 'Book temporary housing',        2, 1, 10,   0),
  (5, 'Open the bank account',         3, 1, NULL, 0),
  (6, 'Book the prefecture',           4, 1, 2,    1),
  (7, 'File the social security form', 6, 1, NULL, 0),
  (8, 'Plan the moving day',           7, 1, 11,   0),
  (9, 'Follow up the file',            9, 1, NULL, 0);

-- Reports and document types (one document type per report type)
INSERT INTO report_type (id, label) VALUES (1, 'finalReport'), (2, 'planningReport');
INSERT INTO document_type (id, label, techlabel, ref_report_type, visibility_expat, visibility_hr,
                           visibility_consultant, is_default, personal_doc, relo_doc, is_required_hr,
                           flag_admin, flag_moving, flag_invoice, flag_immigration, flag_housing, flag_health) VALUES
  (1, 'Passport',         NULL,             NULL, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0),
  (2, 'Residence permit', NULL,             NULL, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0),
  (3, 'Lease',            NULL,             NULL, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0),
  (4, 'Invoice',          NULL,             NULL, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0),
  (5, 'Final report',     'FinalReport',    1,    1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0),
  (6, 'Planning report',  'PlanningReport', 2,    1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0),
  (7, 'Client contract',  NULL,             NULL, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
INSERT INTO document_type_text (ref_document_type, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Passeport'),           (1, 'en_GB', 'Passport'),
  (2, 'fr_FR', 'Titre de séjour'),     (2, 'en_GB', 'Residence permit'),
  (3, 'fr_FR', 'Bail'),                (3, 'en_GB', 'Lease'),
  (4, 'fr_FR', 'Facture'),             (4, 'en_GB', 'Invoice'),
  (5, 'fr_FR', 'Rapport final'),       (5, 'en_GB', 'Final report'),
  (6, 'fr_FR', 'Planning'),            (6, 'en_GB', 'Planning report'),
  (7, 'fr_FR', 'Contrat client'),      (7, 'en_GB', 'Client contract');
INSERT INTO service_document_type (ref_service, ref_document_type) VALUES (1, 3), (4, 1), (4, 2);

-- Automatic mail types
INSERT INTO automail_parameters (id, automailtype) VALUES (1, 'expat_housingsearch'), (2, 'autocleaner_alert1');

-- GDPR messages (locale_text holds the locale code)
INSERT INTO gdpr_messages (location, locale_text, message) VALUES
  ('deleteInfo',    'fr_FR', 'Vous pouvez demander la suppression de vos données personnelles.'),
  ('deleteInfo',    'en_GB', 'You may ask for your personal data to be deleted.'),
  ('deleteRequest', 'fr_FR', 'Votre demande de suppression a été enregistrée.'),
  ('deleteRequest', 'en_GB', 'Your deletion request has been recorded.');

-- Legal notices
INSERT INTO legal_notice (id, label) VALUES (1, 'cgu'), (2, 'privacy');
INSERT INTO legal_notice_text (ref_legal_notice, locale_code, locale_text) VALUES
  (1, 'fr_FR', 'Conditions générales d''utilisation.'), (1, 'en_GB', 'Terms of use.'),
  (2, 'fr_FR', 'Politique de confidentialité.'),        (2, 'en_GB', 'Privacy policy.');

COMMIT;
