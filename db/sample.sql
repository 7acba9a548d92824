-- Sample data for trying the application by hand (load after data.sql: db/setup.sh <db> --sample).
--
-- Sign-on names (uid) and passwords. Passwords are stored in clear text; the application
-- replaces each one with a BCrypt hash at the first successful sign-on.
--   staff  sf.admin     / sample-sf     profile SF (agency staff, default welcomer)
--   staff  ct.consult   / sample-ct     profile CT (consultant, assignee of both relocations)
--   staff  hr.acme      / sample-hr     profile HR (HR contact of the client Acme Industries)
--   expat  jane.doe     / sample-jane   relocation in progress (home search, immigration)
--   expat  raj.patel    / sample-raj    new relocation

\set ON_ERROR_STOP 1
SET client_encoding = 'UTF8';
SET search_path = application, public;
BEGIN;

-- Client with one service pack
INSERT INTO customer (id, label, postal_adress, invoice_adress, same_adress, tel, email, company_lease, service_pack_1) VALUES
  (1, 'Acme Industries', '10 rue de la Paix, 75002 Paris', '10 rue de la Paix, 75002 Paris', 1,
   '+33 1 23 45 67 89', 'hr@acme.example', 1, 'Standard pack');
INSERT INTO customer_service_pack_1 (ref_customer, ref_service) VALUES (1, 1), (1, 3), (1, 4), (1, 6);

-- Staff of each profile
INSERT INTO staff (id, uid, sn, gn, mail, tel, profile, ref_customer, locale, visibility_customer, credentials, is_default_wecomer) VALUES
  (1, 'sf.admin',   'Martin',  'Sophie', 'sf.admin@agency.example',   '+33 1 00 00 00 01', 'SF', NULL, 'fr_FR', 0, 'sample-sf', 1),
  (2, 'ct.consult', 'Bernard', 'Lucas',  'ct.consult@agency.example', '+33 1 00 00 00 02', 'CT', NULL, 'en_GB', 0, 'sample-ct', 0),
  (3, 'hr.acme',    'Green',   'Emma',   'hr@acme.example',           '+33 1 23 45 67 89', 'HR', 1,    'en_GB', 1, 'sample-hr', 0);
INSERT INTO staff_customer (ref_staff, ref_customer) VALUES (3, 1);

-- Free tasks (memos) of the agency staff
INSERT INTO task (id, label, task_order, is_free_task, free_offset, ref_staff, ref_service) VALUES
  (100, 'Memo', 0, 1, 7, 1, 9),
  (101, 'Memo', 0, 1, 7, 2, 9);

-- Supplier with its main contact
INSERT INTO supplier (id, ref_type, label, addres, email, tel) VALUES
  (1, 1, 'Paris Homes', '5 avenue Victor Hugo, 75016 Paris', 'contact@parishomes.example', '+33 1 11 11 11 11');
INSERT INTO supplier_contact (id, ref_supplier, cn, tel, email, main_contact, flag_paris_west) VALUES
  (1, 1, 'Claire Petit', '+33 6 11 11 11 11', 'claire@parishomes.example', 1, 1);
INSERT INTO service_supplier (ref_service, ref_supplier) VALUES (1, 1);

-- Expatriates
INSERT INTO expat (id, uid, mail, sn, gn, credentials, locale, ref_customer, ref_expat_status, ref_gender,
                   ref_relo_cause, ref_assignee, ref_customer_contact, ref_tel_zone, tel_main,
                   ref_country_birth, ref_country_start, birth_date, pro_email_adress,
                   begins, dt_arrival, job_address, job_city, job_postcode,
                   ref_lease_type, ref_agency_paid_by, ref_expat_rent_mode, housingsearch_budget, is_validated) VALUES
  (1, 'jane.doe', 'jane.doe@mail.example', 'Doe', 'Jane', 'sample-jane', 'en_GB', 1, 2, 1,
   1, 2, 3, 2, '+44 7700 900001',
   2, 2, '1988-04-12', 'jane.doe@acme.example',
   current_date - 20, current_date + 30, '1 place de la Défense', 'Puteaux', '92800',
   1, 1, 1, 2500, 1),
  (2, 'raj.patel', 'raj.patel@mail.example', 'Patel', 'Raj', 'sample-raj', 'en_GB', 1, 1, 2,
   2, 2, 3, 5, '+91 90000 00001',
   5, 5, '1990-09-03', 'raj.patel@acme.example',
   current_date - 2, current_date + 60, '1 place de la Défense', 'Puteaux', '92800',
   NULL, NULL, NULL, NULL, 0);

INSERT INTO expat_family (ref_expat, ref_expat_family_relation, sn, gn, birth_date) VALUES
  (1, 1, 'Doe', 'John', '1987-01-20');

INSERT INTO expat_service (id, ref_expat, ref_service, ref_staff, ref_supplier, task_created) VALUES
  (1, 1, 1, 2, 1, 1),
  (2, 1, 4, 2, NULL, 1),
  (3, 1, 16, 1, NULL, 1),
  (4, 2, 16, 1, NULL, 1),
  (5, 2, 1, 2, NULL, 0);

INSERT INTO expat_task (ref_expat, ref_task, ref_staff, ref_service, task_order, deadline, remarks) VALUES
  (1, 1, 2, 1, 1, current_date + 3, 'First call planned'),
  (1, 2, 2, 1, 2, current_date + 10, NULL),
  (1, 6, 2, 4, 1, current_date + 14, NULL);

-- A housing tour with one place
INSERT INTO expat_visit (id, ref_expat, ref_type, ref_staff, ref_service, subject, address, city, postcode, visit_date, visit_time) VALUES
  (1, 1, 1, 2, 1, 'Housing tour', '20 rue de Passy', 'Paris', '75016', current_date + 10, '09:30');
INSERT INTO expat_visit_place (ref_expat_visit, ref_supplier, place_date, place_time, sumary, adress, city, postcode, surface, price) VALUES
  (1, 1, current_date + 10, '10:00', '3 rooms, 2nd floor', '22 rue de Passy', 'Paris', '75016', 72, 2400);

-- A required document still missing
INSERT INTO expat_document (ref_expat, ref_type, required) VALUES (1, 1, 1);

-- A survey of two sections: text, date and radio questions, then checkbox and integer ones
INSERT INTO survey (id, name) VALUES (1, 'Arrival survey');
INSERT INTO survey_text (ref_survey, locale_code, locale_text) VALUES
  (1, 'en_GB', 'Arrival survey'), (1, 'fr_FR', 'Questionnaire d''arrivée');
INSERT INTO survey_section (id, ref_survey, name, display_order) VALUES
  (1, 1, 'Household', 1),
  (2, 1, 'Housing wishes', 2);
INSERT INTO survey_section_text (ref_section, locale_code, locale_text) VALUES
  (1, 'en_GB', 'Household'), (1, 'fr_FR', 'Foyer'),
  (2, 'en_GB', 'Housing wishes'), (2, 'fr_FR', 'Souhaits de logement');
INSERT INTO question (id, name, type_code, is_mandatory, min_int, max_int, selectable_other,
                      selectable_mon, selectable_tue, selectable_wed, selectable_thu, selectable_fri) VALUES
  (1, 'Employer', 'TXF', 1, NULL, NULL, 0, 0, 0, 0, 0, 0),
  (2, 'Move-in date', 'DT', 0, NULL, NULL, 0, 1, 1, 1, 1, 1),
  (3, 'Pets', 'RD', 1, NULL, NULL, 0, 0, 0, 0, 0, 0),
  (4, 'Areas', 'CB', 0, NULL, NULL, 1, 0, 0, 0, 0, 0),
  (5, 'Bedrooms', 'INT', 0, 1, 6, 0, 0, 0, 0, 0, 0);
INSERT INTO question_text (ref_question, locale_code, locale_text) VALUES
  (1, 'en_GB', 'Employer in France'), (1, 'fr_FR', 'Employeur en France'),
  (2, 'en_GB', 'Preferred move-in date'), (2, 'fr_FR', 'Date d''emménagement souhaitée'),
  (3, 'en_GB', 'Do you have pets?'), (3, 'fr_FR', 'Avez-vous des animaux ?'),
  (4, 'en_GB', 'Preferred areas'), (4, 'fr_FR', 'Quartiers souhaités'),
  (5, 'en_GB', 'Number of bedrooms'), (5, 'fr_FR', 'Nombre de chambres');
INSERT INTO question_option (id, ref_question, name, display_order) VALUES
  (1, 3, 'Yes', 1), (2, 3, 'No', 2),
  (3, 4, 'Paris West', 1), (4, 4, 'Paris Centre', 2), (5, 4, 'Suburbs', 3);
INSERT INTO question_option_text (ref_option, locale_code, locale_text) VALUES
  (1, 'en_GB', 'Yes'), (1, 'fr_FR', 'Oui'), (2, 'en_GB', 'No'), (2, 'fr_FR', 'Non'),
  (3, 'en_GB', 'Paris West'), (3, 'fr_FR', 'Paris Ouest'), (4, 'en_GB', 'Paris Centre'), (4, 'fr_FR', 'Paris Centre'),
  (5, 'en_GB', 'Suburbs'), (5, 'fr_FR', 'Banlieue');
INSERT INTO survey_question (id, ref_section, ref_question, display_order) VALUES
  (1, 1, 1, 1), (2, 1, 2, 2), (3, 1, 3, 3),
  (4, 2, 4, 1), (5, 2, 5, 2);

COMMIT;
