package hr.obderia.u03.kp.model;

/**
 * The citizen a mobile user record belongs to.
 */
public class User extends AbstractEntity {

	private static final long serialVersionUID = 1L;

}
