package ClientModels;

/** The user profile; DataCache only declares a field of this type. */
public class Profile {
}
