/*
 * Lombok data class holding a string value and a nested TestClass that holds only a string; both
 * get builders, both constructor forms, accessors, equals/hashCode and toString.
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
public class MsgRequest {
    private String value;
    private TestClass testClass;

    @Data
    @EqualsAndHashCode
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Setter
    @Getter
    public static class TestClass {
        private String value;
    }
}
