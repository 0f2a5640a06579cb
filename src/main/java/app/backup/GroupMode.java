/*
 * Four grouping choices: by service, user, group or text.
 */
package app.backup;

public enum GroupMode { 
	BY_SERVICE,
	BY_USER,
	BY_GROUP,
	BY_TEXT,
}
