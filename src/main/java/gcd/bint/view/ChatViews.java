/*
 * Declares an empty nested static class Rows and no other members.
 */
package gcd.bint.view;

public class ChatViews
{
	public static final class Rows {
	}
}
