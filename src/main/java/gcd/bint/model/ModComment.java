/*
 * Holds one message entry: background value, owner id, creation time, roles, nickname, message
 * text and IP address; Lombok generates accessors, equals/hashCode, toString, a builder and both
 * constructors.
 */
package gcd.bint.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class ModComment {
    private int background;
    private long ownerId;
    private long createdAt;
    private String[] roles;
    private String nickname;
    private String message;
    private String ipAddress;
}
