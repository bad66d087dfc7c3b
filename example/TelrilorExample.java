/*
 * Fetches one WorkGuid, then registers a member built from the arguments, moves it to the new
 * phone and cancels it under that new phone, printing each result.
 */
import com.telrilor.api.TelrilorAPI;
import com.telrilor.vo.TelrilorMember;

/**
 * 示例：依次调用来一份会员的四个接口
 * 参数：phone name birthday sex dooolyMemId newPhone
 */
public class TelrilorExample {

	public static void main(String[] args) {
		String workGuid = TelrilorAPI.getWorkGuid();
		System.out.println("WorkGuid: " + workGuid);

		TelrilorMember member = new TelrilorMember();
		member.setPhone(args[0]);
		member.setName(args[1]);
		member.setBirthday(args[2]);
		member.setSex(args[3]);
		// args[4] must be a decimal integer, else Long.valueOf throws NumberFormatException.
		member.setDooolyMemId(Long.valueOf(args[4]));
		member.setWorkGuid(workGuid);
		System.out.println("registerMember: " + TelrilorAPI.registerMember(member));
		System.out.println("changePhone: " + TelrilorAPI.changePhone(args[5], args[0], workGuid));
		System.out.println("cancelMember: " + TelrilorAPI.cancelMember(args[5], workGuid));
	}
}
