<!-- Stands in for the backend's privacy page (MyAlertFlashDialog opens /EasyFarmer/privacy.jsp). -->
<html>
<head><meta charset="UTF-8"><title>隐私政策</title></head>
<body>
<h3>EasyFarmer 隐私政策</h3>
<p>我们只收集为您提供服务所需的信息：手机号码、昵称、头像、性别，以及您发布的产品、需求和图片。</p>
<p>您发布的信息和联系方式会展示给其他用户；支付信息由支付宝、微信处理，我们不保存您的支付账号。</p>
<p>您可以在个人信息页面修改资料或注销帐号，注销后您的资料和发布的信息将被删除。</p>
</body>
</html>
