/*
 * Serves the survey HTTP endpoint. GET and HEAD return JSON that lists surveys, shows one survey
 * response with its sections, questions and answers, or lists the responses a staff user can
 * review; POST starts a response and PUT saves or reviews one. serviceCall reads the expat, survey
 * and section IDs from the path and checks the caller's rights against the expat ID. It then hands
 * POST to processPost and PUT to processPut, or builds the JSON itself. writeSurvey and writeExpat
 * write into the generator that serviceCall opened, so each must leave the object nesting
 * balanced.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.survey.IAnswerReview;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyAnswer;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyChoice;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyDescriptor;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyRespondent;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyReview;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.time.DayOfWeek;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Has no instance fields, so all per-call data travels through locals and method arguments.
 */
public final class SurveyData extends AbstractResource implements IAddressableService {

	/**
	 * The wildcard route is passed to the parent constructor. processPost also reuses it, without
	 * its trailing '*', to build Location paths such as /api/survey/12/5.
	 */
	public static final String ROUTE_URI = "/api/survey/*";
	public static final String ROUTE_ID = "survey";

	/**
	 * Matches zero or more slashes, then an expat ID or '-', a mandatory slash, and an optional
	 * survey ID with an optional section ID. Each ID has 1 to 9 digits, so it is at most 999999999
	 * and fits in an int. '/api/survey/12/5/3' gives expat 12, survey 5 and section 3.
	 * '/api/survey/12' does not match, because the slash after the expat part is required.
	 */
	private static final Pattern ROUTE_PATTERN = Pattern.compile(
		"^/api/survey/*(?<expat>[0-9]{1,9}|-)/(?:(?<survey>[0-9]{1,9})(?:/(?<section>[0-9]{1,9}))?)?$");

	public SurveyData(final WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(final IHttpServiceCall call) throws IOException {
		// Check for allowed methods
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET,
			IHttpServiceCall.HTTP_METHOD_POST, IHttpServiceCall.HTTP_METHOD_PUT))
			return;
		// Collections
		final var address = call.getAddress();
		// PUT and POST both need one survey, so a collection address gets 404 before any parsing.
		if ((call.isPut() || call.isPost()) && address.isCollection()) {
			call.sendError(404);
			return;
		}
		// Expected path: "/api/survey/*{expat_id}[/{survey_id}[/{section_id}]]"
		int expatId = -1;
		int surveyId = -1;
		int sectionId = -1;
		try {
			String strSurveyId = null, strSectionId = null;
			final var m = ROUTE_PATTERN.matcher(call.getContextAddress());
			// If the path does not match, every ID stays -1 and both strings stay null. A GET then
			// falls through to the listing, while PUT and POST are rejected by the check below.
			if (m.matches()) {
				// Parse ID parts
				String p = m.group("expat");
				// '-' leaves expatId at -1, so the caller's own identity is used instead of a
				// looked-up expat.
				if (p != null && !"-".equals(p))
					expatId = toSafeUInt32(p);
				strSurveyId = m.group("survey");
				if (strSurveyId != null)
					surveyId = toSafeUInt32(strSurveyId);
				strSectionId = m.group("section");
				if (strSectionId != null)
					sectionId = toSafeUInt32(strSectionId);
			}
			// ID requirements
			if ((call.isPut() || call.isPost()) && surveyId <= 0 ||
				call.isGet() && (strSurveyId != null && surveyId <= 0 || strSectionId != null)) {
				call.sendError(404);
				return;
			}
		} catch (final RuntimeException e) {
			call.sendError(400);
			return;
		}
		// User privileges
		final var u = requireUpdatableUser(call);
		// A null user ends handling here without this method sending any status.
		if (u == null)
			return;
		// The staff cast and the expat cast are independent, and the later branches test which of
		// the two references is set.
		final IStaffUser staffUser = u instanceof IStaffUser ? (IStaffUser) u : null;
		IExpatUser expatUser;
		if (u instanceof IExpatUser)
			expatUser = (IExpatUser) u;
		else
			expatUser = null;
		// Resources
		final var activator = getActivator();
		final var surveyService = activator.getSurveyService();
		final var log = getLogger();
		// Get user ID
		if (expatId > 0) {
			if (expatUser != null ? expatUser.getId() != expatId : staffUser == null) {
				call.sendError(403);
				return;
			}
			expatUser = activator.getExpatDirectory().getUser(expatId);
			if (expatUser == null && staffUser == null) {
				call.sendError(403);
				return;
			}
		}
		// Save survey response
		if (call.isPost()) {
			processPost(call, expatUser, surveyId);
			return;
		}
		// Handle updates from forms and generate JSON response otherwise
		{
			if (call.isPut()) {
				processPut(call, staffUser, expatUser, surveyId, sectionId);
				return;
			}
		}
		// JSON info
		// Find surveys and versions
		List<ISurveyDescriptor> descriptors = null;
		// A null list leaves its part out of the JSON, so only what is fetched below gets written.
		TIntSet expatSurveyIds = DataAccess.EMPTY_INT_SET;
		List<ISurveyRespondent> responses = null;
		// Without a survey ID the call lists items. An expat caller gets the survey descriptors
		// and the IDs of the surveys it has responded to. A staff caller with profile SF gets the
		// reviewable responses. Any other caller receives an empty object.
		if (surveyId <= 0) {
			if (u instanceof IExpatUser) {
				try {
					descriptors = surveyService.getSurveyDescriptors(expatUser);
				} catch (FetchException | RuntimeException e) {
					log.error("Failed to fetch survey descriptors: {}",
						expatUser != null ? expatUser.getPrincipal() : "-", e);
					call.sendError(500);
					return;
				}
				try {
					expatSurveyIds = surveyService.getSurveyIds(expatUser, true);
				} catch (FetchException | RuntimeException e) {
					log.error("Failed to fetch survey IDs with responses: {}",
						expatUser != null ? expatUser.getPrincipal() : "-", e);
					call.sendError(500);
					return;
				}
			} else if (staffUser != null && staffUser.getProfile() == IStaffUser.Profile.SF) {
				try {
					responses = surveyService.getSurveyResponses(staffUser);

				} catch (FetchException | RuntimeException e) {
					log.error("Failed to fetch reviewable survey responses: {}", staffUser.getPrincipal(), e);
					call.sendError(500);
					return;
				}
			}
		}
		// Find response
		ISurveyRespondent surveyRespondent = null;
		// With a survey ID, the response is fetched for expatUser as resolved above, which may be
		// null for a staff caller. A null result gives 404 and a fetch failure gives 500.
		if (surveyId > 0) {
			try {
				surveyRespondent = surveyService.getSurveyResponse(expatUser, surveyId);
				if (surveyRespondent == null) {
					call.sendError(404);
					return;
				}
			} catch (FetchException | RuntimeException e) {
				log.error("Failed to fetch survey response: {}/{}",
					expatUser != null ? expatUser.getId() : 0, surveyId, e);
				call.sendError(500);
				return;
			}
		}
		// Preconditions
		long lastModified = activator.getLastModified(call, surveyService.getSurveysLastModified(),
			u.getLastModified());
		if (surveyRespondent != null)
			lastModified = Math.max(lastModified, surveyRespondent.getLastModified());
		if (responses != null) {
			lastModified = Math.max(lastModified, activator.getClientDirectory().getLastModified());
			lastModified = Math.max(lastModified, activator.getExpatDirectory().getLastModified());
		}
		call.setLastModified(lastModified);
		final long ifModifiedSince = call.getIfModifiedSince();
		// The surveyRespondent == null test means a single response is never answered with 304.
		// Such a response is always sent in full and marked no-cache.
		if (!cacheDisabled(call) && ifModifiedSince >= lastModified && surveyRespondent == null) {
			// Not modified
			call.setHttpStatusCode(304);
			call.close();
			return;
		}
		// Response is not cached
		if (surveyRespondent != null)
			call.noCache();
		// HEAD
		if (call.isHead()) {
			setJsonContentType(call);
			call.close();
			return;
		}
		// Prepare response
		final var ls = activator.getLocaleService();
		// try-with-resources closes the generator. Each start must be paired with an end so that
		// the final writeEndObject closes the top-level object.
		try (var json = createJsonGenerator(call)) {
			// Start
			json.writeStartObject();
			// Descriptors
			if (descriptors != null) {
				json.writeArrayFieldStart("surveys");
				// Each entry holds optional flags, three extra flags for staff callers, the
				// localized name, and "response": true when the expat has responded.
				for (final ISurveyDescriptor survey : descriptors) {
					// Object
					json.writeStartObject();
					// Attributes
					json.writeNumberField("id", survey.getId());
					// Booleans
					JsonIO.writeOptionalBoolean(json, "archived", survey.isArchived());
					JsonIO.writeOptionalBoolean(json, "hidden", survey.isHidden());
					JsonIO.writeOptionalBoolean(json, "locked", survey.isLocked());
					if (u instanceof IStaffUser) {
						JsonIO.writeOptionalBoolean(json, "initiallyLocked", survey.isInitiallyLocked());
						JsonIO.writeOptionalBoolean(json, "initiallyHidden", survey.isInitiallyHidden());
						JsonIO.writeOptionalBoolean(json, "sfFrontQuickAccess", survey.isSofimeFrontQuickAccess());
					}
					JsonIO.writeOptionalBoolean(json, "housing", survey.isHousing());
					JsonIO.writeOptionalBoolean(json, "done", survey.isDone());
					// expatSurveyIds was fetched only for expat callers, so this check uses the
					// same instanceof test.
					if (u instanceof IExpatUser && expatSurveyIds.contains(survey.getId()))
						json.writeBooleanField("response", true);
					// Names
					JsonIO.writeOptionalText(json, "name", ls.getText(u, survey));
					// End
					json.writeEndObject();
				}
				json.writeEndArray();
			}
			// Response
			if (surveyRespondent != null) {
				// Object
				json.writeObjectFieldStart("response");
				// Attributes
				json.writeNumberField("id", surveyRespondent.getId());
				// Booleans
				JsonIO.writeOptionalBoolean(json, "locked", surveyRespondent.isLocked());
				JsonIO.writeOptionalBoolean(json, "hidden", surveyRespondent.isHidden());
				json.writeBooleanField("done", surveyRespondent.isDone());
				// Expat
				if (staffUser != null)
					writeExpat(json, surveyRespondent.getRespondent());
				// Survey
				writeSurvey(json, surveyService, ls, u, surveyRespondent);
				// End
				json.writeEndObject();
			}
			// Reviewable responses for SF staff users
			if (staffUser != null && responses != null) {
				// Each entry holds the response ID, a short survey object and the expat. It adds
				// "review": true when this staff user already has a review among the response's
				// reviews, and the first match is enough.
				json.writeArrayFieldStart("responses");
				for (final ISurveyRespondent sr : responses) {
					final var survey = sr.getSurvey();
					final var respondent = sr.getRespondent();
					// Object
					json.writeStartObject();
					// Attributes
					json.writeNumberField("id", sr.getId());
					// Survey
					json.writeObjectFieldStart("survey");
					json.writeNumberField("id", survey.getId());
					JsonIO.writeOptionalText(json, "name", ls.getText(u, survey));
					JsonIO.writeOptionalBoolean(json, "initiallyLocked", survey.isInitiallyLocked());
					JsonIO.writeOptionalBoolean(json, "initiallyHidden", survey.isInitiallyHidden());
					JsonIO.writeOptionalBoolean(json, "sfFrontQuickAccess", survey.isSofimeFrontQuickAccess());
					JsonIO.writeOptionalBoolean(json, "housing", survey.isHousing());
					json.writeEndObject();
					// Expat
					writeExpat(json, respondent);
					// Flags
					final var staffReview = sr.getReviews().stream()
						.filter(it -> staffUser.equals(it.getReviewer())).findFirst().orElse(null);
					if (staffReview != null) {
						json.writeBooleanField("review", true);
					}
					// End
					json.writeEndObject();
				}
				json.writeEndArray();
			}
			// End
			json.writeEndObject();
		}
	}

	/**
	 * Writes a named "expat" field, so an object must already be open. The field holds the ID, cn,
	 * relocation begin and end dates, and the client object when one is set.
	 */
	private void writeExpat(final JsonGenerator json, final IExpatUser expat) throws IOException {
		json.writeObjectFieldStart("expat");
		// Attributes
		json.writeNumberField("id", expat.getId());
		json.writeStringField("cn", expat.getCommonName());
		// Relocation
		json.writeObjectFieldStart("relocation");
		JsonIO.writeLocalDate(json, "begins", expat.getRelocationBegins());
		JsonIO.writeLocalDate(json, "ends", expat.getRelocationEnds());
		json.writeEndObject();
		final var client = expat.getClient();
		if (client != null) {
			json.writeObjectFieldStart("client");
			// Attributes
			json.writeNumberField("id", client.getId());
			JsonIO.writeOptionalText(json, "name", client.getName());
			// End
			json.writeEndObject();
		}
		// End
		json.writeEndObject();
	}

	/**
	 * Writes the "survey" field for one response in two passes. The first pass writes the sections
	 * with their survey questions and the recorded answers, and gathers question IDs along the
	 * way. The second pass writes a "questions" map in which each distinct question appears once,
	 * even when several sections use the same question.
	 */
	private void writeSurvey(final JsonGenerator json, final ISurveyService surveyService, final ILocaleService ls,
		final IUpdatableUser u, final ISurveyRespondent surveyRespondent) throws IOException {
		final var survey = surveyRespondent.getSurvey();
		// Object
		json.writeObjectFieldStart("survey");
		// Attributes
		json.writeNumberField("id", survey.getId());
		// Booleans
		JsonIO.writeOptionalBoolean(json, "locked", surveyRespondent.isLocked());
		// locked, hidden and done come from the response rather than the survey, so they reflect
		// this respondent's state.
		JsonIO.writeOptionalBoolean(json, "hidden", surveyRespondent.isHidden());
		JsonIO.writeOptionalBoolean(json, "done", surveyRespondent.isDone());
		if (u instanceof IStaffUser) {
			JsonIO.writeOptionalBoolean(json, "initiallyLocked", survey.isInitiallyLocked());
			JsonIO.writeOptionalBoolean(json, "initiallyHidden", survey.isInitiallyHidden());
			JsonIO.writeOptionalBoolean(json, "sfFrontQuickAccess", survey.isSofimeFrontQuickAccess());
		}
		JsonIO.writeOptionalBoolean(json, "housing", survey.isHousing());
		JsonIO.writeOptionalBoolean(json, "archived", survey.isArchived());
		// Names
		JsonIO.writeOptionalText(json, "name", ls.getText(u, survey));
		// Sections
		TIntCollection questionIds = new TIntHashSet();
		json.writeObjectFieldStart("sections");
		// Sections are keyed by their decimal ID. The client reads their order from displayOrder,
		// not from key order.
		for (final var section : survey.getSections()) {
			// Object
			json.writeObjectFieldStart(Integer.toString(section.getId(), 10));
			// Attributes
			json.writeNumberField("id", section.getId());
			json.writeNumberField("displayOrder", section.getDisplayOrder());
			// Booleans
			JsonIO.writeOptionalBoolean(json, "archived", section.isArchived());
			JsonIO.writeOptionalBoolean(json, "archived", section.isArchived());
			// Names
			json.writeStringField("name", ls.getText(u, section));
			// Survey questions
			json.writeArrayFieldStart("surveyQuestions");
			for (final var sq : section.getQuestions()) {
				questionIds.add(sq.getQuestionId());
				// Object
				json.writeStartObject();
				// Attributes
				json.writeNumberField("id", sq.getId());
				json.writeNumberField("questionId", sq.getQuestionId());
				json.writeNumberField("displayOrder", sq.getDisplayOrder());
				// Booleans
				JsonIO.writeOptionalBoolean(json, "archived", sq.isArchived());
				// Answers
				final List<ISurveyAnswer> answers = surveyRespondent.getAnswers(sq.getQuestion());
				// A null or empty answer list leaves out the "answers" key for this question.
				if (answers != null && !answers.isEmpty()) {
					json.writeArrayFieldStart("answers");
					for (final var answer : answers) {
						// Object
						json.writeStartObject();
						// Attributes
						json.writeNumberField("id", answer.getId());
						// Value
						if (answer.isAnswerDate())
							JsonIO.writeLocalDate(json, "value", answer.getAnswerDate());
						else if (answer.isAnswerInt()) {
							final Integer value = answer.getAnswerInt();
							if (value != null)
								json.writeNumberField("value", value);
							else
								json.writeNullField("value");
						} else if (answer.isAnswerText())
							json.writeStringField("value", answer.getAnswerText());
						// Choices
						final List<ISurveyChoice> choices = answer.isAnswerChoice()
							? answer.getAnswerChoices() : null;
						if (choices != null && !choices.isEmpty()) {
							json.writeObjectFieldStart("choices");
							for (final var choice : choices) {
								// Object
								json.writeObjectFieldStart(Integer.toString(choice.getId()));
								// Attributes
								json.writeNumberField("id", choice.getId());
								if (choice.isOtherChoice())
									json.writeStringField("other", choice.getOtherText());
								else
									json.writeNumberField("optionId", choice.getOptionId());
								// End
								json.writeEndObject();
							}
							json.writeEndObject();
						}
						// Remarks
						final List<IAnswerReview> remarks = answer.getAnswerReviews();
						if (remarks != null && !remarks.isEmpty()) {
							json.writeObjectFieldStart("remarks");
							for (final var remark : remarks) {
								// Object
								json.writeObjectFieldStart(Integer.toString(remark.getId()));
								// Attributes
								json.writeNumberField("id", remark.getId());
								// Reviewer
								final IStaffUser reviewer = remark.getReviewer();
								json.writeObjectFieldStart("reviewer");
								json.writeNumberField("id", reviewer.getId());
								json.writeStringField("cn", reviewer.getCommonName());
								json.writeEndObject();
								// Text
								json.writeStringField("text", remark.getReviewText());
								json.writeEndObject();
							}
							json.writeEndObject();
						}
						// End
						json.writeEndObject();
					}
					json.writeEndArray();
				}
				// End
				json.writeEndObject();
			}
			json.writeEndArray();
			// Prerequisites
			json.writeArrayFieldStart("prerequisiteOptions");
			for (final var option : section.getPrerequisiteOptions())
				json.writeNumber(option.getId());
			json.writeEndArray();
			final var optionGroups = section.getPrerequisiteEquivalentOptionGroups();
			if (!optionGroups.isEmpty()) {
				json.writeObjectFieldStart("prerequisiteOptionGroups");
				for (final String groupName : optionGroups.keySet()) {
					json.writeArrayFieldStart(groupName);
					final var it = optionGroups.get(groupName).iterator();
					while (it.hasNext())
						json.writeNumber(it.next());
					json.writeEndArray();
				}
				json.writeEndObject();
			}
			// End
			json.writeEndObject();
		}
		json.writeEndObject();
		// Questions
		questionIds = new TIntArrayList(questionIds);
		((TIntList) questionIds).sort();
		json.writeObjectFieldStart("questions");
		for (var it = questionIds.iterator(); it.hasNext();) {
			final int questionId = it.next();
			// Each question's details come from the service by ID and are keyed by decimal ID,
			// like sections.
			final var question = surveyService.getQuestion(questionId);
			// Object
			json.writeObjectFieldStart(Integer.toString(questionId, 10));
			// Attributes
			json.writeNumberField("id", question.getId());
			// Booleans
			JsonIO.writeOptionalBoolean(json, "archived", question.isArchived());
			// Names
			json.writeStringField("name", ls.getText(u, question));
			// Parameters
			final IQuestion.QuestionType questionType = question.getQuestionType();
			json.writeStringField("type", questionType.name());
			JsonIO.writeOptionalBoolean(json, "mandatory", question.isMandatory());
			// cardinality, maxInt and minInt are left out when null rather than written as null.
			if (question.getCardinality() != null)
				json.writeNumberField("cardinality", question.getCardinality());
			if (question.getMaxInt() != null)
				json.writeNumberField("maxInt", question.getMaxInt());
			if (question.getMinInt() != null)
				json.writeNumberField("minInt", question.getMinInt());
			// Selectable options
			final var options = question.getOptions();
			if (options != null && !options.isEmpty()) {
				json.writeObjectFieldStart("selectableOptions");
				for (final var option : options) {
					json.writeObjectFieldStart(Integer.toString(option.getId(), 10));
					json.writeNumberField("id", option.getId());
					json.writeNumberField("displayOrder", option.getDisplayOrder());
					// Booleans
					JsonIO.writeOptionalBoolean(json, "archived", option.isArchived());
					// Names
					json.writeStringField("name", ls.getText(u, option));
					// End
					json.writeEndObject();
				}
				json.writeEndObject();
			}
			JsonIO.writeOptionalBoolean(json, "selectableOther", question.isSelectableOther());
			// Selectable days of week
			if (questionType == IQuestion.QuestionType.DateField) {
				json.writeArrayFieldStart("selectableDaysOfWeek");
				for (final var dayOfWeek : DayOfWeek.values())
					if (question.isSelectable(dayOfWeek))
						json.writeNumber(dayOfWeek.getValue());
				json.writeEndArray();
			}
			// End
			json.writeEndObject();
		}
		json.writeEndObject();
		// Reviews
		final List<ISurveyReview> reviews = surveyRespondent.getReviews();
		// Reviews carry created and modified times plus the reviewer, and are written only for
		// staff callers with at least one review.
		if (u instanceof IStaffUser && reviews != null && !reviews.isEmpty()) {
			json.writeObjectFieldStart("reviews");
			for (final var review : reviews) {
				json.writeObjectFieldStart(Integer.toString(review.getId(), 10));
				json.writeNumberField("id", review.getId());
				json.writeNumberField("ctime", review.getCreated());
				json.writeNumberField("mtime", review.getLastModified());
				// Reviewer
				final IStaffUser reviewer = review.getReviewer();
				json.writeObjectFieldStart("reviewer");
				json.writeNumberField("id", reviewer.getId());
				json.writeStringField("cn", reviewer.getCommonName());
				json.writeEndObject();
				// Text
				json.writeStringField("text", review.getReviewText());
				json.writeEndObject();
			}
			json.writeEndObject();
		}
		// End
		json.writeEndObject();
	}

	/**
	 * Asks the service to start a response for the resolved expat and survey, and answers 201 even
	 * when the service returns null. The Location header is set only when a respondent comes back.
	 * Any service failure gives 500 instead.
	 */
	private void processPost(final IHttpServiceCall call, final IExpatUser expatUser, final int surveyId)
		throws IOException {
		final var activator = getActivator();
		final var surveyService = activator.getSurveyService();
		final var log = getLogger();
		final ISurveyRespondent r;
		try {
			r = surveyService.respond(expatUser, surveyId);
		} catch (ItemStoreException | FetchException | RuntimeException e) {
			log.error("Failed to initialize survey response: {}/{}", expatUser != null ? expatUser.getId() : 0,
				surveyId, e);
			call.sendError(500);
			return;
		}
		if (r != null) {
			// Location: /api/survey/{expat_id}/{survey_id}
			final StringBuilder location = new StringBuilder(32);
			// ROUTE_URI without its last character gives "/api/survey/". The expat part is the ID,
			// or '-' when there is no expat, giving /api/survey/12/5 or /api/survey/-/5.
			location.append(ROUTE_URI, 0, ROUTE_URI.length() - 1)
				.append(expatUser != null ? (Object) expatUser.getId() : "-").append('/')
				.append(surveyId);
			call.setHeader("Location", call.createUri(location).toString());
		}
		call.setHttpStatusCode(201);
		call.close();
	}

	/**
	 * Reads the body as a JSON object. A staff caller passes it to reviewResponse; any other
	 * caller passes it to updateResponse for one section. A survey that does not exist makes
	 * requireNonNull throw, and that failure, like any service failure, gives 500.
	 */
	private void processPut(final IHttpServiceCall call, final IStaffUser staffUser, final IExpatUser expatUser,
		final int surveyId, final int sectionId) throws IOException {
		final var json = (ObjectNode) createJsonObjectModel(call);
		final var activator = getActivator();
		final var surveyService = activator.getSurveyService();
		final var log = getLogger();
		try {
			final var survey = Objects.requireNonNull(surveyService.getSurvey(surveyId), "survey");
			if (staffUser != null) {
				// Review
				surveyService.reviewResponse(staffUser, expatUser, surveyId, json);
				// Undo
				final var undo = JsonIO.readNullableBoolean(json, "undo");
				// A missing or null "undo" counts as false. The undo runs only after
				// reviewResponse has completed, within the same request.
				if (Boolean.TRUE.equals(undo)) {
					final int responseId = surveyService.getSurveyResponseId(expatUser, survey);
					surveyService.undoSurvey(expatUser, survey, responseId);
				}
			} else {
				// Update
				surveyService.updateResponse(expatUser, surveyId, sectionId, json);
			}
		} catch (ItemStoreException | FetchException | RuntimeException e) {
			if (staffUser != null)
				log.error("Failed to review survey response: {}/{} ({})", expatUser != null ? expatUser.getId() : 0,
					surveyId, staffUser.getPrincipal(), e);
			else
				log.error("Failed to update survey response: {}/{}", expatUser != null ? expatUser.getId() : 0,
					surveyId, e);
			call.sendError(500);
			return;
		}
		// Success returns 205 with no body, so the client reloads the response with a GET.
		call.setHttpStatusCode(205);
		call.close();
	}

}
