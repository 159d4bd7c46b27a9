package sylelor.permission;

/**
 * The sylelor permission type.
 */
public class Permission {
}
